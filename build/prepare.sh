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
P=$(pwd)
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/src/main/assets
android_resource_apk=$P/$T/resources.ap_
android_custom_package=com.velterex.ccs
PROPS
