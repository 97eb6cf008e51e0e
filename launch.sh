#!/usr/bin/env bash
# The app's start: runs the back-end stand-in on this machine, then launches the manifest's
# launcher activity under Robolectric and prints the texts its first screen shows.
set -euo pipefail
cd "$(dirname "$0")"
port=${STUDY_PORT:-3001}
base=http://127.0.0.1:$port/api/v1/

mvn -B -q -f stubs/server/pom.xml compile
mvn -B -q -f stubs/server/pom.xml exec:java -Dstudy.server.port="$port" &
server=$!
trap 'kill "$server" 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 1; done

mvn -B -q test -Dapi.base.url="$base" -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
