#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes go to target/classes, their res/ to aapt),
# runs Debian's aapt to make the R classes and the resource apk, and writes the file Robolectric reads them from.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-config/com/android/tools
res=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    python3 -m zipfile -e "$aar" "$d"
  fi
  [ -f "$d/classes.jar" ] && python3 -m zipfile -e "$d/classes.jar" $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages com.ccs.radius:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.activity:androidx.vectordrawable:androidx.vectordrawable.animated:androidx.viewpager:androidx.customview:androidx.drawerlayout:androidx.loader:com.google.zxing.client.android \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# the app's own src/main/java/com/velterex/ccs/Manifest.java stands for the Manifest class aapt writes
rm -f $T/generated-sources/r/com/velterex/ccs/Manifest.java
# the stand-in server's TLS key (the app reaches its server over https) and the trust store that the
# tests' JVM, the device here, reads (javax.net.ssl.trustStore in pom.xml)
K=$T/stub-tls
if [ ! -f $K/trust.p12 ]; then
  mkdir -p $K
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
    -ext SAN=dns:server.example,dns:sync.example,dns:localhost,ip:127.0.0.1 -keystore $K/server.p12 -storepass changeit
  keytool -exportcert -alias stub -keystore $K/server.p12 -storepass changeit -file $K/stub.cer
  keytool -importcert -noprompt -alias stub -file $K/stub.cer -keystore $K/trust.p12 -storepass changeit
fi
P=$(pwd)
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/src/main/assets
android_resource_apk=$P/$T/resources.ap_
android_custom_package=com.velterex.ccs
PROPS
