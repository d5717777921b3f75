#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into the class path, res into aapt) and runs Debian's
# aapt: R sources for the app and the support packages, and the resource apk that Robolectric reads.
# Usage: android/build.sh <build dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked="$target/aar"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ "$scope" = test ]; then classes="$target/test-classes"; else classes="$target/classes"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # The R classes come from aapt below, with the ids of this app's resource table.
        [ -f "$jar" ] && { unzip -q -o "$jar" -x '*/R.class' '*/R$*.class' -d "$classes" || [ $? -eq 11 ]; }
    done
    if [ "$scope" != test ] && [ -d "$dir/res/values" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" --extra-packages "$extra" "${assets[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
