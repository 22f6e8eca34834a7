#!/usr/bin/env bash
# Does what Android's own build would for Robolectric: puts the AARs' classes on the class path,
# links the app's and the AARs' resources with Debian's aapt (R classes for the libraries, a
# resource APK) and tells Robolectric where to find them.
# Usage: android.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
res_copies=$target/aar-res
gen=$target/generated-sources/aapt

rm -rf "$res_copies" "$gen"
mkdir -p "$res_copies" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
resource_dirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  # AARs that only the tests use go to the test classes.
  classes=$target/classes
  [ -e "$target/aars-main/$name.aar" ] || classes=$target/test-classes
  unzip -qo "$aar" classes.jar -d "$res_copies/$name"
  unzip -qo "$res_copies/$name/classes.jar" -d "$classes"
  if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' -d "$res_copies/$name"
    # aapt1 and the API-29 framework lack -v31 folders, android:lStar and the <id/> element.
    find "$res_copies/$name/res" -maxdepth 1 -type d -name '*-v31*' -exec rm -rf {} +
    find "$res_copies/$name/res" -name '*.xml' -exec sed -i -E \
      -e '/android:lStar/d' -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    resource_dirs+=(-S "$res_copies/$name/res")
  fi
  if [ -n "$(unzip -p "$aar" R.txt 2> /dev/null)" ]; then
    packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resource_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/cardpixel.ap_"
# The app keeps its committed R.java, whose ids the <public> entries in res/values pin.
rm -f "$gen/co/minevo/cardpixel/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/cardpixel.ap_
android_custom_package=co.minevo.cardpixel
EOF
