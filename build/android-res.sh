#!/usr/bin/env bash
# Build step (run by maven-antrun at generate-sources): unpacks the AARs that Maven copied into
# target/aar, puts their classes on the class paths, and runs Debian's aapt over the app's and the
# AARs' resources. It writes the R classes the sources do not hold, the resource apk that Robolectric
# reads, and Robolectric's test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
# R packages the code imports that the sources don't hold (the checked-in R classes stay as they are)
own_packages="tv.velbedex.kombajn.core:tv.velbedex.ve:tv.velbedex.library.player:tv.velbedex.android.chat2:tv.velbedex.android.hector:altarel.config:com.slidingmenu.lib"

unpack() { # $1: folder of AARs, $2: class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
      touch "$dir/.done"
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -x "META-INF/*" -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi # 11: an empty jar
  done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

packages=$own_packages
resargs=()
for dir in "$target"/aar/main/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
done

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" -I "$framework"
# the checked-in R classes stay as they are
for r in tv/velbedex/common tv/velbedex/broadcaster tv/velbedex/player tv/velbedex/ads tv/velbedex/centrallog tv/velbedex/binding/android; do
  rm -f "$gen/$r/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.velbedex.velbedex
PROPS
