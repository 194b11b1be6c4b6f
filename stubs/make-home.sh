#!/bin/bash
# Makes a fresh home folder for the program: stubs/make-home.sh HOME. It holds the network check's
# skip file and a fake World of Warcraft install that the game detection finds, with add-on folders
# from the stand-in's data: QuickBars current, BagSorter an older version, MapCoords claimed by two
# feed add-ons.
set -e
cd "$(dirname "$0")/.."
MINION_HOME=$1
G="$MINION_HOME/Games/World of Warcraft" D=stubs/data/wow/addons
S="$G/WTF/Account/PLAYER/SavedVariables"
mkdir -p "$MINION_HOME/.minion" "$G/Interface/AddOns" "$S"
# The network check pings outside hosts: skipped, as the global settings' box does.
touch "$MINION_HOME/.minion/skip-network-check" "$G/Wow.exe"
cp -r $D/1001/* $D/1002/* $D/1003/* "$G/Interface/AddOns"
sed -i 's/Version: 3.4/Version: 3.2/' "$G/Interface/AddOns/BagSorter/BagSorter.toc"
echo 'QuickBarsDB = {paging = true}' >"$S/QuickBars.lua"
echo 'WH_Looter = {}' >"$S/+Wowhead_Looter.lua"
