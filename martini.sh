#!/usr/bin/env bash
# Starts or stops the runtime.
#   ./martini.sh start          build if needed, copy home/ to $MARTINI_HOME (once), run Main in the foreground
#   ./martini.sh stop [--wait]  ask the running instance to shut down (Main stop)
# MARTINI_HOME defaults to /tmp/martini-home; runs never write into the checkout's home/.
set -euo pipefail
cd "$(dirname "$0")"
MARTINI_HOME=${MARTINI_HOME:-/tmp/martini-home}
if [ ! -f target/martini-runtime.jar ]; then
    mvn -q -B package -DskipTests
fi
if [ ! -d "$MARTINI_HOME" ]; then
    mkdir -p "$MARTINI_HOME" && cp -R home/. "$MARTINI_HOME"/
fi
exec java -Xmx1g -Dtoroesb.home="$MARTINI_HOME" \
    -cp "target/martini-runtime.jar:target/lib/*:$MARTINI_HOME/core/code" \
    io.toro.martini.launch.Main "$@"
