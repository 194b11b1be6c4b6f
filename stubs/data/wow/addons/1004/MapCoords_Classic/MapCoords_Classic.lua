MapCoordsClassic = true
