#!/usr/bin/env bash
# Starts the stand-ins, then the app from its launcher (SplashActivity) under Robolectric, and
# prints the screen it reaches with that screen's visible texts.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -q -B test-compile exec:exec@start
