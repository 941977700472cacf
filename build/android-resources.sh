#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, resources for aapt), then
# packages the app's resources and assets with Debian's aapt into target/app.ap_ and writes the
# R classes of Capacitor and of every AAR that has resources.
# Usage: android-resources.sh <target dir> <capacitor src/main dir>
set -euo pipefail
target=$1
capacitor=$2
main=$(cd "$(dirname "$0")/../src/main" && pwd)
cd "$target"
rm -rf aar/x assets
res_args=()
packages=()
for kind in main test; do
    classes=classes
    [ "$kind" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aar/"$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=aar/x/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # Debian's aapt rejects the <id name="x"/> shorthand.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
            res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done
mkdir -p assets generated-sources/r
cp -r "$main/assets/." assets/
cp "$capacitor/assets/native-bridge.js" assets/
aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$main/res" -S "$capacitor/res" "${res_args[@]}" \
    -A assets \
    -J generated-sources/r \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F app.ap_
