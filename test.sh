#!/usr/bin/env bash
# Builds, starts the stand-ins (stubs/start.sh), runs the tests, stops the stand-ins.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B test
