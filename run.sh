#!/usr/bin/env bash
# Builds the game, starts the billing stand-in (stubs/billing) on this machine and opens CTmidlet in
# the MicroEmulator window; the emulator's HTTP proxy setting points the game at the stand-in.
# BILLING=off leaves the stand-in stopped. Other arguments go to MicroEmulator (e.g. --rms memory).
set -eu
cd "$(dirname "$0")"
port="${BILLING_PORT:-8765}"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.cp
if [ "${BILLING:-on}" != off ]; then
    java -cp target/classes billing.BillingServer "$port" &
    trap 'kill $! 2>/dev/null' EXIT
fi
emulator=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dhttp.nonProxyHosts=
    -cp "target/classes:$(cat target/run.cp)" org.microemu.app.Main --quit "$@" CTmidlet)
if [ -n "${DISPLAY:-}" ]; then "${emulator[@]}"; else xvfb-run -a "${emulator[@]}"; fi
