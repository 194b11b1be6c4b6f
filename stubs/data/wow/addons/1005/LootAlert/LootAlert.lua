local f = CreateFrame("Frame")
f:RegisterEvent("LOOT_READY")
