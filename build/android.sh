#!/bin/bash
# Android steps of the Maven build, run in generate-sources (see pom.xml):
# puts each AAR's classes on the class path, builds res.apk and the R classes with Debian's aapt,
# writes Robolectric's test_config.properties, and lays out the sources to compile (less $1, the exclusion list).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
excluded=" $(echo ${1:-}) "

mkdir -p $target/aar $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
res_args=() packages=()
for file in $target/aar-files/*.aar; do
  aar=$target/aar/$(basename "$file" .aar)
  [ -d "$aar" ] || unzip -qo "$file" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$aar" 2>/dev/null || [ -f "$aar/AndroidManifest.xml" ]
done
for aar in $target/aar/*/; do
  [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unzipped" ] && unzip -qo "$aar/classes.jar" -d $target/classes && touch "$aar/.unzipped"
  if [ -d "$aar/res" ]; then
    rm -rf "$aar"/res/values-*
    values="$aar/res/values/values.xml"
    [ -f "$values" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' "$values"
    res_args+=(-S "$aar/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && [ "$package" != com.ixvavex.android ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $target/generated-sources/r -F $target/res.apk \
  --extra-packages "$extra"

root=$(pwd)
# The stand-in for the native library ixvavex_dts (stubs/native), against Debian's FFmpeg libraries.
java_include=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}/include
mkdir -p $target/native
gcc -shared -fPIC -O2 -o $target/native/libixvavex_dts.so stubs/native/ixvavex_dts.c -I"$java_include" -I"$java_include/linux" \
  $(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil)

cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$target/res.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ixvavex.android
PROPS

rm -rf $target/sources && mkdir -p $target/sources
(cd src/main/java && find . -name '*.kt' -o -name '*.java') | while read -r file; do
  name=$(basename "$file")
  case "$excluded" in *" $name "*) continue ;; esac
  mkdir -p "$target/sources/$(dirname "$file")"
  ln -s "$root/src/main/java/$file" "$target/sources/$file"
done
