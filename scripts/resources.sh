#!/bin/bash
# Build step run by pom.xml (generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class path, and compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into the resource package Robolectric loads (src/test/resources/com/android/tools/
# test_config.properties), generating R for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
rm -rf "$target/aar/unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar/unpacked" "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know aapt2's short <id name="..."/> in values.
      find "$dir/res" -name '*.xml' -path '*/values*' \
        -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resources+=(-S "$dir/res")
      packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/irakusa.ap_"
# The app's own R.java and BuildConfig.java are the ones in src/main/java.
rm -f "$target/generated-sources/r/shop/podpiski/irakusa/R.java"
