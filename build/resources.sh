#!/usr/bin/env bash
# Build step (Maven generate-sources): unpacks the androidx AARs, compiles the app's resources with Debian's aapt
# into target/resources.ap_ and the R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_dirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$T/aar/$name"
  (cd "$T/aar/$name" && jar xf "../../../$aar")
  if [ -f "$T/aar/$name/classes.jar" ]; then
    (cd "$T/classes" && jar xf "../aar/$name/classes.jar")
  fi
  if [ -d "$T/aar/$name/res" ] && [ -n "$(ls -A "$T/aar/$name/res")" ]; then
    res_dirs+=(-S "$T/aar/$name/res")
  fi
done
packages=$(for m in "$T"/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m"; done | sort -u | paste -sd:)
own=ru.pelraro.mrgservice.support:ru.pelraro.mrgservice.authentication
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -A src/main/assets --extra-packages "$packages:$own" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.my.evolution2
PROPS
