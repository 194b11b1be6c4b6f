#!/bin/bash
# Stand-in update script: marks the bundled settings template beside it with the new build, as new
# client files would, then starts the program again.
cd "$(dirname "$0")" && sed -i 's|<build>[0-9]*</build>|<build>2</build>|' classes/minion.xml
(sleep 2; [ -n "$MINION_START" ] && "$MINION_START") >/dev/null 2>&1 &
