#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (those of
# androidx.test to target/test-aar-classes), their res/ to aapt beside the app's res/. aapt writes
# target/resources.ap_ and the R classes (the app's and each AAR package's) under
# target/generated-sources/r; the manifest is copied to target/ for Robolectric.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/../.."
t=target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aapt $t/aars $t/classes $t/test-aar-classes $t/generated-sources/r
res_args=()
pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aars/$name
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  case $name in monitor-*|espresso-*) out=$t/test-aar-classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # This aapt refuses <id name="..."/> in values: the same ids written as items.
    find "$d/res" -path '*values*' -name '*.xml' \
      -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# The app's assets (the template server's pages and key store) go into the resource apk too.
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
# This aapt's framework (API 29) lacks the special-use service type (API 34): aapt gets the manifest
# without it, Robolectric the whole manifest.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cp src/main/AndroidManifest.xml $t/AndroidManifest.xml
