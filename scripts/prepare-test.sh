#!/bin/bash
# Before the tests: where Robolectric finds the app's resources, manifest and assets, and the cloud
# stand-in's own key pair (its keystore, and a trust store that holds its certificate for the app).
set -euo pipefail
T="$1"; B="$(pwd)"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
END
S="$T/standin"
if [ ! -f "$S/truststore.p12" ]; then
  mkdir -p "$S"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=ide.evvanix.mobi" \
    -ext "SAN=dns:ide.evvanix.mobi" -keystore "$S/keystore.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore "$S/keystore.p12" -storepass standin -file "$S/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$S/standin.crt" -keystore "$S/truststore.p12" \
    -storetype PKCS12 -storepass standin
fi
