SLASH_BAGSORTER1 = "/bagsort"
SlashCmdList.BAGSORTER = function() C_Container.SortBags() end
