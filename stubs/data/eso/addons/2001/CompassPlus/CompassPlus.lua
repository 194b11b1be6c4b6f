CompassPlus = {}
