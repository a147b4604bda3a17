#!/usr/bin/env bash
# Run by Maven in the initialize phase, after the AARs are copied to target/aars/{main,test}:
# puts each AAR's classes on the class path (target/classes, test-only ones in target/test-classes)
# and links the app's and the libraries' resources with aapt2 into target/resources.ap_ for
# Robolectric, with the libraries' R classes in target/generated-sources/r. The committed R.java
# stays the app's R: res/values/public.xml keeps its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ] && continue
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's framework-res is API 29 and has no android:lStar (API 31).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/android:lStar/d' {} +
      aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
libraries=()
for zip in "$T/res"/*.zip; do [ "$zip" != "$T/res/app.zip" ] && libraries+=(-R "$zip"); done
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libraries[@]}" -R "$T/res/app.zip" --java "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$T/generated-sources/r/ru/velvedex/studycalendar/R.java"
