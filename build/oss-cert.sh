#!/usr/bin/env bash
# Build helper: the self-signed certificate of the OSS stand-in (stubs/standin/OssStandIn.java) and a
# trust store holding it, which the test JVM uses (surefire argLine). Names: the OSS endpoint host the
# SDK's hostname verifier checks, and the virtual-host bucket names under it.
set -euo pipefail
D=target/oss R=oss-cn-hangzhou.aliyuncs.com
[ -f "$D/truststore.p12" ] && exit 0
rm -rf "$D" && mkdir -p "$D"
keytool -genkeypair -keystore "$D/keystore.p12" -storetype PKCS12 -storepass changeit -alias oss -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=*.$R" -ext "SAN=dns:$R,dns:*.$R" -noprompt
keytool -exportcert -keystore "$D/keystore.p12" -storepass changeit -alias oss -file "$D/oss.crt"
keytool -importcert -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit -alias oss -file "$D/oss.crt" -noprompt
