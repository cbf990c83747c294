#!/usr/bin/env bash
# Stops the stand-in servers that start.sh started.
cd "$(dirname "$0")/run" 2>/dev/null || exit 0
for pid in backend.pid ai.pid; do
    [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null
    rm -f "$pid"
done
exit 0
