#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the
# class path, and makes R for the app and each library with Debian's aapt, plus the resource table and
# the config that Robolectric reads. Usage: android-res.sh <build dir> <framework-res.apk>
set -e
out=$1; gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$out/aar" "$out/classes" "$out/test-classes/com/android/tools"
res=(); pk=()
for f in "$out"/aar-files/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
  case $(basename "$d") in
    monitor|espresso-idling-resource) unzip -qo "$d/classes.jar" -d "$out/test-classes"; continue;;
    support-*|appcompat-v7|viewmodel) unzip -qo "$d/classes.jar" -d "$out/classes"; continue;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pk[*]}")" -I "$2" -F "$out/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=kitchen.a.tasteshop\n' \
  "$PWD/src/main/AndroidManifest.xml" "$out/resources.ap_" "$PWD/src/main/assets" > "$out/test-classes/com/android/tools/test_config.properties"
