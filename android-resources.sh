#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): unpacks the AARs that Maven copied to
# target/aars and target/test-aars, puts their classes on the class path (target/classes,
# target/test-classes), makes R for the app and the libraries with Debian's aapt, and writes the
# resource apk plus com/android/tools/test_config.properties that Robolectric reads.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
pkgs=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.preference:androidx.recyclerview:androidx.savedstate:androidx.startup:androidx.transition:androidx.window:androidx.work

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # aar, classes dir
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  echo "$d"
}

res=()
for a in "$t"/aars/*.aar; do
  d=$(unpack "$a" "$t/classes")
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's shorthand <id name="x"/>
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
done
for a in "$t"/test-aars/*.aar; do unpack "$a" "$t/test-classes" >/dev/null; done

# androidx.core uses android:lStar (API 31), unknown to the API-29 framework-res: declare it with its
# SDK 35 id in a tiny extra "android" package.
l=$t/lstar
mkdir -p "$l/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$l/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$l/res/values/lstar.xml"
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -F "$l/lstar.apk"

aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" --extra-packages "$pkgs" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -I "$l/lstar.apk" -F "$t/resources.ap_" 2> >(grep -v 'is beyond type entryCount' >&2)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=de.CalmeTro.android.resisync
PROPS
