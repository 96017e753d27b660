#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar-files (their
# classes onto the class paths), then aapt makes R.java and target/resources.ap_ from the app's
# and the AARs' resources, with the assets.
# Called as: bash aapt-res.sh <project folder> <build folder>
set -euo pipefail
base=$1
build=$2
fw=/usr/share/android-framework-res/framework-res.apk
gen=$build/generated-sources/r
rm -rf "$gen" "$build/aar"
mkdir -p "$gen" "$build/aar" "$build/classes" "$build/test-classes"

res=(-S "$base/src/main/res")   # leftmost -S wins on a clash, so the app comes first
pkgs=()
for f in "$build"/aar-files/main/*.aar; do
  d=$build/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$build/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$build/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
for f in "$build"/aar-files/test/*.aar; do
  [ -f "$build/aar-files/main/$(basename "$f")" ] && continue   # already on the main class path
  unzip -q -o -p "$f" classes.jar > "$build/tmp-classes.jar"
  unzip -q -o "$build/tmp-classes.jar" -d "$build/test-classes"
  rm -f "$build/tmp-classes.jar"
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -A "$base/src/main/assets" \
  -I "$fw" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$build/resources.ap_"

# the copies are consumed: a later build copies afresh, so AARs of old versions never linger
rm -rf "$build/aar-files"
