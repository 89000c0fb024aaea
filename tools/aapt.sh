#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes in the build's class folder, and links the
# app's resources with theirs (Debian's aapt 1): R.java for the app and every library package, the
# resource APK, and the test_config.properties that Robolectric reads.
# Usage: tools/aapt.sh <folder of AAR files> <build folder> <class folder>
set -euo pipefail
aars=$1 out=$2 classes=$3
gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes" "$out/test-config/com/android/tools"
args=() packages=()
for file in "$aars"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -q -o "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$aar/res" ]; then args+=(-S "$aar/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teldetec.sixsense.service
PROPS
