#!/usr/bin/env bash
# Starts the vendor stand-in (stubs/) and runs this example's TestNG tests with the agent against it.
# Needs the build first (mvn -B verify at the root). The record of what reached the stand-in is
# written to example/target/standin-record.jsonl (or $STANDIN_RECORD).
set -euo pipefail
cd "$(dirname "$0")"
port="${STANDIN_PORT:-4567}"
record="${STANDIN_RECORD:-$PWD/target/standin-record.jsonl}"
mkdir -p "$(dirname "$record")"
rm -f "$record"

java -cp ../stubs/target/stubs.jar stubs.StandInServer "$port" "$record" &
standin=$!
trap 'kill $standin 2>/dev/null || true' EXIT
for _ in $(seq 1 50); do
    curl -s -o /dev/null "http://localhost:$port/wd/hub/status" && break
    sleep 0.2
done

export BROWSERSTACK_STANDIN_URL="http://localhost:$port"
export BROWSERSTACK_LOCAL_BINARY_PATH="$PWD/../stubs/bin/BrowserStackLocal"
export PERCY_CLI_PATH="$PWD/../stubs/bin/percy"
mvn -B -q test "$@"
echo "Record of what reached the stand-in: $record"
