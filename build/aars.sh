#!/bin/bash
# Puts the AARs (maven-dependency-plugin copies the runtime ones to target/aars/main, all of them
# to target/aars/test) on the class path, merges the manifest and runs aapt for the libraries' R
# classes and the resource package that Robolectric reads. Needs aapt and android-framework-res (see .ci/run).
set -euo pipefail
t=$PWD/target; w=$t/aars/work; gen=$t/aars/gen; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$w" "$gen"; mkdir -p "$w" "$gen" "$t/classes" "$t/test-classes"
res=(); pkgs=(); : > "$w/activities"; : > "$w/permissions"
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in "$t"/aars/$kind/*.aar; do
    [ $kind = test ] && [ -f "$t/aars/main/${aar##*/}" ] && continue
    d=$w/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    # The library's <activity> and <uses-permission> entries, ${applicationId} filled in.
    awk -v dir="$w" '/<(activity|uses-permission)([ >]|$)/ {a = 1; o = 1; f = dir "/" (/<activity/ ? "activities" : "permissions")}
         a {print >> f}
         a && o && />/ {o = 0; if (/\/>[ \t]*$/) {a = 0; next}}
         a && /<\/activity>/ {a = 0}' "$d/AndroidManifest.xml"
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt v1 rejects aapt2's <id name="x"/> and android:lStar (newer than framework-res's API 29).
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[ ]*/>|<item name="\1" type="id"/>|g' \
        -e 's|<attr name="android:lStar"[ ]*/>|<attr name="android_lStar" format="float"/>|g' {} +
      res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
manifest=$t/aars/AndroidManifest.xml
awk -v a="$w/activities" -v p="$w/permissions" '/<application/ {while ((getline l < p) > 0) print l}
  /<\/application>/ {while ((getline l < a) > 0) print l} {print}' src/main/AndroidManifest.xml \
  | sed -e 's/\${applicationId}/com.pellavel.chess/g' -e 's/ tools:[A-Za-z]*="[^"]*"//g' > "$manifest"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$fw" -J "$gen" \
  -F "$t/aars/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -S src/main/res "${res[@]}"
rm "$gen/com/pellavel/chess/R.java"   # the app's R is src/main/java/com/pellavel/chess/R.java
find "$gen" -name R.java > "$w/r-files"
javac -nowarn -d "$t/classes" @"$w/r-files"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pellavel.chess\n' \
  "$manifest" "$t/aars/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
