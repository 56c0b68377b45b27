#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied into $1, puts their classes into
# the compile output, and builds R and the resource APK with Debian's aapt.
# Usage: aapt.sh <aar dir> <classes dir> <generated R dir> <resource apk>
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
mkdir -p "$classes" "$gen"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$apk"
