#!/usr/bin/env bash
# Run by maven-antrun-plugin before compiling: Maven puts no AAR on a class path, so this unpacks
# the AARs that copy-dependencies left in target/aars, links the app's resources together with
# theirs through Debian's aapt, and builds the JNI library cien_sodium with gcc for this machine.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/native"

resources=()
packages=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # copy-dependencies lists the main AARs again under test scope.
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # META-INF stays: kotlinc finds top-level functions through its *.kotlin_module files.
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    # Every library gets an R class, with or without resources of its own.
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither <id name=…/> nor android:lStar (an API 31 attribute).
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      resources+=(-S "$dir/res")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The app keeps its committed R.java; the libraries get theirs from aapt.
rm -f "$target/generated-sources/aapt/pl/garvefen/tester/R.java"
find "$target/generated-sources/aapt" -name R.java > "$target/aapt-sources.txt"
javac -nowarn -d "$target/classes" @"$target/aapt-sources.txt"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libcien_sodium.so" "$base/src/main/c/cien_sodium.c" -lsodium
