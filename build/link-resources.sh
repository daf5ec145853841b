#!/bin/bash
# Unpacks the AARs that Maven copied, since Maven puts no AAR on a class path: their classes join
# the project's. Then links src/main/AndroidManifest.xml and src/main/res with their resources
# through Debian's aapt: writes the resource apk that Robolectric reads, and the R classes of every
# library package. The project's own R.java stands, so the R that aapt writes for it is dropped.
# Usage: link-resources.sh <folder of AARs> <classes out> <R sources out> <apk out>
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
root=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$root/src/main/res")
packages=()
mkdir -p "$classes"
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
    done
    if [ -d "$aar/res" ]; then
        # aapt reads no aapt2-only forms: rewrite them in the unpacked copy.
        find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        find "$aar/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$gen" "$classes/META-INF" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$gen/com/renralin/aeroguitar"
