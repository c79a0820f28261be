#!/usr/bin/env bash
# Build step that Maven lacks for Android, run by maven-antrun in process-resources: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes), links the app's resources
# with theirs through Debian's aapt, compiles the libraries' R classes and tells Robolectric where the app is.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# core 1.7.0 declares android:lStar, which Debian's framework-res (API 29) lacks; aapt reads ids only as <item>
sed -i '/name="android:lStar"/d' "$t/aar-x/core/res/values/values.xml"
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' "$t"/aar-x/*/res/values/values.xml
# The app's own R.java is written by hand: aapt writes the libraries' R classes only.
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" -m -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.jalrarel.media
PROPS
