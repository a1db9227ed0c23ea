#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (target/aars/main, target/aars/test) onto
# the class paths, makes R for the app and every library package with Debian's aapt, and writes
# the test_config.properties that Robolectric reads. Run by the build (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r" "$t/test-config/com/android/tools"

unpack() { # aar, class output dir
  local name dir
  name=$(basename "$1" .aar)
  dir="$t/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  return 0
}

rm -f "$t/aar/dropped-attrs.txt"
res_args=()
packages=()
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  dir="$t/aar/$(basename "$aar" .aar)"
  pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
  packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  perl android/rewrite-res.pl "$dir/res"
  res_args+=(-S "$dir/res")
done
for aar in "$t"/aars/test/*.aar; do unpack "$aar" "$t/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}:com.mellelor.accessapp.ble")
aapt package -f -m --auto-add-overlay --max-res-version 29 --min-sdk-version 21 \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --custom-package com.mellelor.accessapp --extra-packages "$extra"
perl android/rewrite-res.pl --r "$t/generated-sources/r"

root=$(pwd)
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.mellelor.accessapp
PROPS
