#!/usr/bin/env bash
# generate-sources step of the pom: unpacks the support library's AARs (classes into
# target/classes, resources for aapt), makes R.java and the resource apk with aapt, and builds
# the native-lib stand-in with gcc.
# Arguments: local Maven repository, target directory, framework-res.apk, java.home.
set -euo pipefail
repo=$1 target=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main

mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"
res_args=()
for aar in "$repo"/com/android/support/*/28.0.0/*-28.0.0.aar "$repo"/android/arch/lifecycle/runtime/1.0.0/runtime-1.0.0.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" '*.class' -d "$target/classes"
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
done

# Robolectric's androidx.test AARs, for the tests
mkdir -p "$target/test-classes"
for aar in "$repo"/androidx/test/monitor/1.8.0/monitor-1.8.0.aar "$repo"/androidx/test/espresso/espresso-idling-resource/3.7.0/espresso-idling-resource-3.7.0.aar; do
  unzip -p "$aar" classes.jar > "$target/aar/test.jar"
  unzip -q -o "$target/aar/test.jar" '*.class' -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" -A "$main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# the stand-in for the device's calibration library (stubs/native-lib), found through java.library.path
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$4/include" -I"$4/include/linux" "$base"/stubs/native-lib/*.c -lm -o "$target/native/libnative-lib.so"
