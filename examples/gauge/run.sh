#!/usr/bin/env bash
# Starts the vendor stand-in (stubs/) and runs this Gauge example with the agent against it.
# Needs the build first (mvn -B verify at the root). The record of what reached the stand-in is
# written to examples/gauge/target/standin-record.jsonl (or $STANDIN_RECORD).
set -euo pipefail
cd "$(dirname "$0")"
port="${STANDIN_PORT:-4568}"
record="${STANDIN_RECORD:-$PWD/target/standin-record.jsonl}"
mkdir -p "$(dirname "$record")"
rm -f "$record"

java -cp ../../stubs/target/stubs.jar stubs.StandInServer "$port" "$record" &
standin=$!
trap 'kill $standin 2>/dev/null || true' EXIT
for _ in $(seq 1 50); do
    curl -s -o /dev/null "http://localhost:$port/wd/hub/status" && break
    sleep 0.2
done

export BROWSERSTACK_STANDIN_URL="http://localhost:$port"
# The browser the steps open: the stand-in's hub plays it.
export SELENIUM_GRID_URL="http://localhost:$port/wd/hub" GRID_USER=example_user GRID_KEY=example_key
# gauge-java scans only this package for steps and hooks.
export package_to_scan=example
mvn -B -q compile exec:exec "$@"
echo "Record of what reached the stand-in: $record"
