#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AndroidX AARs, makes R and the
# resource package with aapt, the AIDL interfaces with aidl, and the JNI stand-ins of stubs/native.
# Usage: build-android.sh <target dir> <generated sources dir> <native lib dir>
set -euo pipefail
target=$1 gen=$2 native=$3
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$native" "$target/classes"

res_args=() packages=com.caltevio.playerlib
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
rm -rf "$target/aar"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$packages" -F "$target/app.ap_"

find src/main/aidl -name '*.aidl' -print0 | xargs -0 aidl --lang=java -Isrc/main/aidl -o"$gen"

inc=(-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
gcc -shared -fPIC -O2 -o "$native/libROSE_ENG-lib.so" stubs/native/rose_eng.c
gcc -shared -fPIC -O2 "${inc[@]}" -o "$native/libroseeng-lib.so" stubs/native/roseeng_jni.c \
  -L"$native" -l:libROSE_ENG-lib.so -Wl,-rpath,'$ORIGIN'
gcc -shared -fPIC -O2 "${inc[@]}" -o "$native/liblame-lib.so" stubs/native/lame_jni.c -lmp3lame
