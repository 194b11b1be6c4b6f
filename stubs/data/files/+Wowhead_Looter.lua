-- Stand-in add-on served by the stand-in file host.
WH_Looter = WH_Looter or {}
