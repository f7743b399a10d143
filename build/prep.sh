#!/usr/bin/env bash
# Called by the pom (generate-sources) with the build directory: puts every AAR copied to target/aars
# (classes.jar) into target/classes, runs aapt, writes Robolectric's test_config.properties.
set -euo pipefail
t=$1 b=$PWD
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for f in "$t"/aars/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir "$d"; (cd "$d" && jar xf "$f") && (cd "$t/classes" && jar xf "$d/classes.jar")
done
a=(-S src/main/res)
for r in "$t"/aars/*/res; do a+=(-S "$r"); done
[ -d src/main/assets ] && a+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${a[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:com.google.android.material:androidx.recyclerview:androidx.transition:androidx.viewpager2
printf '%s\n' "android_resource_apk=$t/resources.ap_" "android_merged_manifest=$b/src/main/AndroidManifest.xml" \
  android_custom_package=com.bradetix.atmoos > "$t/test-classes/com/android/tools/test_config.properties"
