#!/bin/bash
# Starts the app as its users do: the stand-in server of stubs/ on 127.0.0.1:PORT, then the app
# under Robolectric through its example host (src/host/java/com/xiaomi/tvdisplay/host/AppHost.kt)
# with the user's actions; the stand-in is stopped at the end. Build first: mvn -B -q test-compile
# Usage: stubs/run-app.sh [--port N] ACTION...   actions: type:TEXT key:KEYNAME click:ID_NAME
#        open:ActivityName wait:SECONDS shot:NAME (-> target/host/NAME.png) net:off net:on; log -> target/app.log
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=8080
if [ "${1:-}" = --port ]; then PORT=$2; shift 2; fi
python3 stubs/display_server.py --port "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
until sleep 0.2 && kill -0 $SERVER 2>/dev/null && (: </dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do
    kill -0 $SERVER 2>/dev/null || { echo "run-app: the stand-in server did not start on port $PORT" >&2; exit 1; }
done
# SettingsActivity runs `logcat`: the stand-in in stubs/ reads the log the host writes.
export PATH="$PWD/stubs:$PATH" TVDISPLAY_LOG="$PWD/target/app.log"
mvn -B -o -q surefire:test -Dtest=AppHost -Dhost.server="http://127.0.0.1:$PORT" -Dhost.args="$*"
