local bars = LibQuick:NewBars(2)
bars:Show()
