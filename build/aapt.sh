#!/usr/bin/env bash
# Takes each AAR's classes into target/classes and makes R.java for the app and for each library package whose resources it links (Debian's aapt v1),
# the packaged resources that Robolectric's binary resource mode reads, and the test config naming them.
set -euo pipefail
base=$1 target=$2 framework=$3
res=() packages=()
for file in "$target"/aar-files/*.aar; do
  aar="$target/aars/$(basename "$file" .aar)"
  [ -d "$aar" ] && continue
  mkdir -p "$aar" "$target/classes" && unzip -q -o "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
done
for aar in "$target"/aars/*/; do
  [ -d "$aar/res" ] || continue
  # aapt v1 rejects <id name="x"/> in values files
  { grep -rlE '<id name=' "$aar/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=info.garmerix.cathmessenger
CONFIG
