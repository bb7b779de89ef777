#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied, puts their classes on the
# class path (target/classes, target/test-classes), and makes R.java and resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
unpack() { # AAR folder, unpack folder, classes folder
  for a in "$1"/*.aar; do
    d="$2/$(basename "$a" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$a")
    (cd "$3" && jar xf "$OLDPWD/$d/classes.jar")
  done
}
mkdir -p classes test-classes generated-sources/r
unpack aars aar classes
unpack test-aars test-aar test-classes
res=(); pkgs=
for d in aar/*; do
  if [ -d "$d/res" ]; then
    # Debian's aapt takes <item type="id"> where newer AARs write <id>
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "${pkgs#:}" --non-constant-id
# Robolectric reads the manifest and the resources from this file on the test class path
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.nordarex.nordarex\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
