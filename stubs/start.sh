#!/usr/bin/env bash
# Starts the stand-in servers in the background: backend_server.py (127.0.0.1:443) and
# ai_server.py (127.0.0.1:8765). Makes the stand-ins' certificate and the JVM trust store once.
# Stop them with stubs/stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/truststore.jks ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.app.example" \
        -addext "subjectAltName=DNS:api.app.example,DNS:carousel.example,DNS:updates.example" \
        -keyout run/key.pem -out run/cert.pem 2>/dev/null
    keytool -importcert -noprompt -alias stand-in -file run/cert.pem \
        -keystore run/truststore.jks -storepass changeit >/dev/null 2>&1
fi
bash stop.sh
python3 backend_server.py >run/backend.log 2>&1 &
echo $! >run/backend.pid
python3 ai_server.py >run/ai.log 2>&1 &
echo $! >run/ai.pid
for _ in $(seq 100); do
    if python3 -c "import socket
for port in (443, 8765): socket.create_connection(('127.0.0.1', port), 1).close()" 2>/dev/null; then
        exit 0
    fi
    sleep 0.2
done
echo "the stand-ins did not start:" >&2
cat run/backend.log run/ai.log >&2
exit 1
