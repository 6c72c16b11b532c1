#!/usr/bin/env bash
# Makes what the replacement server and the tests need before the JVM starts: the hosts file
# (the app's host names -> 127.0.0.1), the server's key and the trust store holding its certificate.
# Usage: bash stubs/server/setup.sh OUT_DIR
set -e
out="$1"; mkdir -p "$out"
hosts="api.brinotro.com api.pos-service.example api.ordering.example api.restaurant.example msg.example"
for h in $hosts; do echo "127.0.0.1 $h"; done > "$out/hosts"
if [ ! -f "$out/server.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done); san=${san%,}
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.brinotro.com" \
    -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
  rm -f "$out/trust.p12"
  keytool -importcert -noprompt -alias stub -file "$out/server.cer" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
