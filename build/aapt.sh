#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with Debian's aapt (v1) from the app's and
# the AARs' resources; the resource apk it writes is the one Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) x="$t/aar/x/$name"
  unzip -q -o "$aar" -d "$x"
  into="$t/classes"; [ -f "$t/aar/main/$name.aar" ] || into="$t/test-classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$into" -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' 2>/dev/null || true
  done
  [ "$into" = "$t/classes" ] && [ -d "$x/res" ] || continue
  find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  res+=(-S "$x/res")
  package=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$x/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then packages+=("$package"); fi
done
# Material's layouts name ids before they are declared, which aapt v1 refuses: declare them all.
ids="$t/aar/x/ids/values"; mkdir -p "$ids"
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$t"/aar/x/*/res | sed 's/.*\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > "$ids/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I $framework -S src/main/res "${res[@]}" -S "$t/aar/x/ids" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
