#!/bin/sh
# Android build step, run by maven-antrun-plugin in generate-sources (after
# maven-dependency-plugin has copied every AAR of the dependency tree to target/aars).
#  1. unpack each AAR to target/aar/<name>/ and unzip its classes.jar (and libs/*.jar)
#     into target/classes, so kotlinc, javac, surefire and exec:java all see them;
#  2. aapt: app res + every AAR's res -> target/resources.ap_ (binary manifest +
#     resources.arsc, read by Robolectric) and R.java for the app and every AAR package
#     -> target/generated-sources/aapt.
# Needs: sh, the JDK's jar tool, aapt and android-framework-res (Debian packages).
set -eu
T="$(pwd)/target"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt"

# android:* attributes that the (API 29) framework-res.apk knows; AAR resources that
# name newer ones (androidx.core names android:lStar, API 31) would stop aapt.
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/aar/framework-attrs.txt"

set -- # aapt arguments for the libraries' resources
PKGS=""
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  for lib in "$d"/libs/*.jar; do
    [ -e "$lib" ] && (cd "$T/classes" && jar xf "$lib")
  done
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    # drop lines naming android: attributes unknown to framework-res.apk
    for a in $(grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$d/res" | sed 's/name="android:\(.*\)"/\1/' | sort -u); do
      grep -qx "$a" "$T/aar/framework-attrs.txt" || find "$d/res" -name '*.xml' -exec sed -i "/name=\"android:$a\"/d" {} +
    done
    set -- "$@" -S "$d/res"
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class"

[ -n "$PKGS" ] && set -- "$@" --extra-packages "${PKGS#:}"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A stubs/assets "$@" \
  -I "$FW" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_"
echo "android-prep: $(ls "$T"/aars/*.aar 2>/dev/null | wc -l) AARs unpacked, resources in $T/resources.ap_"
mkdir -p "$T/apklib/lib/armeabi-v7a" && echo "stand-in so" > "$T/apklib/lib/armeabi-v7a/libhappgojni.so"
(cd "$T/apklib" && aapt add "$T/resources.ap_" lib/armeabi-v7a/libhappgojni.so >/dev/null)
