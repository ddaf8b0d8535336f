#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after dependency:copy put the AARs and jars in
# target/aars: unpacks their classes onto the class paths, packages the app's resources with
# Debian's aapt (v1) into target/resources.ap_ and compiles the androidx R classes it writes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/aapt"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aapt"
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T/aars/$kind"/*.aar; do
    d=$T/aar/$kind/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$kind" = main ]; then
      if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
  # Plain jars after the AARs, without overwriting: the first copy of a class wins, as on a class path.
  for jar in "$T/aars/$kind"/*.jar; do
    if [ -f "$jar" ]; then unzip -qn "$jar" -d "$out"; fi
  done
done
# Android 10's aapt rejects <id name="x"/> in values and the API 31 attribute android:lStar.
find "$T/aar/main" -path '*/res/*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm "$T/aapt/com/obdavex/im/R.java" # the committed R.java is the app's R
javac -nowarn -d "$T/classes" $(find "$T/aapt" -name R.java)
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
