#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the androidx AARs (classes onto the class path,
# res into aapt), make R and the resource APK with Debian's aapt, and build the native core.
# Arguments: the target folder, framework-res.apk, the JDK home.
set -euo pipefail
target=$1 framework=$2 jdk=$3
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main
aar=$target/aar
rm -rf "$aar" "$target/generated-sources/r"
mkdir -p "$aar" "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=() packages=net.zalvonex.android.mabase
for f in "$target"/aars/*.aar; do
  d=$aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 reads <item type="id"> but not <id>; android:lStar (API 31) is unknown to
    # Debian's framework-res, so a local attribute keeps its R field.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done

aapt package -f -m --auto-add-overlay -0 '' \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  -I "$framework" -A "$main/assets" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"

g++ -std=c++17 -O2 -shared -fPIC -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  "$main"/cpp/*.cpp -lz -o "$target/native/libzalvonex_net.so"
