#!/bin/bash
# Starts the program against the stand-in feed server (stubs/feedserver) with a home folder of its
# own holding a fake World of Warcraft install: stubs/start.sh [HOME] (default /tmp/minion-home).
# PORT (default 18080) is the server's port; a running server on it is reused, an existing HOME kept.
# The server also stands in for the Wowhead file host on port 443: stubs/hosts points that host's
# name here and the program trusts the server's certificate (stubs/feedserver/filehost.p12).
set -e
cd "$(dirname "$0")/.."
export MINION_HOME=${1:-${MINION_HOME:-/tmp/minion-home}} PORT=${PORT:-18080} MINION_START=$PWD/stubs/start.sh
B=http://127.0.0.1:$PORT
mvn -q compile
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
if ! curl -sf $B/globalconfig.json >/dev/null; then
    java stubs/feedserver/FeedServer.java $PORT stubs/data "$MINION_HOME-uploads" >"$MINION_HOME-feedserver.log" 2>&1 &
    until curl -sf $B/globalconfig.json >/dev/null; do sleep 0.5; done
fi
[ -d "$MINION_HOME" ] || stubs/make-home.sh "$MINION_HOME"
CP=$(cat target/classpath.txt)
exec java --module-path "$(tr : '\n' <<<"$CP" | grep /org/openjfx/ | paste -sd:)" \
    --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing \
    -Djavafx.preloader=com.zaltevia.minion.MinionPreloader -Duser.home="$MINION_HOME" \
    -Djdk.net.hosts.file="$PWD/stubs/hosts" -Djavax.net.ssl.trustStore="$PWD/stubs/feedserver/filehost.p12" \
    -Djavax.net.ssl.trustStorePassword=minion2 \
    -Dclient/global-version=$B/globalconfig.json -cp "target/classes:$CP" com.zaltevia.minion.Minion
