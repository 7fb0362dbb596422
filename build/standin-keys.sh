#!/bin/sh
# Makes the stand-in servers' https key (stubs/servers/standin) and a trust store holding its certificate, in $1.
# Nothing is committed: the build makes them anew when missing.
set -e
dir=$1
[ -f "$dir/standin-trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:photosite.example,dns:service.example,dns:graph.facebook.com,dns:games.example,dns:www.flickr.com,dns:api.flickr.com \
  -storetype PKCS12 -keystore "$dir/standin.p12" -storepass standin -keypass standin >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$dir/standin.p12" -storepass standin -file "$dir/standin.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -storetype PKCS12 \
  -keystore "$dir/standin-trust.p12" -storepass standin >/dev/null 2>&1
