#!/bin/bash
# Android build step run by Maven (antrun, generate-sources):
# unpacks each AAR that Maven copied, puts its classes (classes.jar, libs/*.jar) into the class output,
# and links the app's resources with every library's resources using Debian's aapt (aapt 1),
# writing R.java for the app and for every library package, and the resources apk for Robolectric.
# usage: android.sh <aar files> <classes dir> <project dir> <aar dir> <R output dir> <resources.apk> <framework-res.apk>
set -e
aar_files=$1; classes=$2; project=$3; aars=$4; r_out=$5; apk=$6; framework=$7
mkdir -p "$classes" "$aars" "$r_out"
res_args=(-S "$project/src/main/res")
packages=()
for aar in "$aar_files"/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/> in library values
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$r_out" -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$project/src/main/assets" -I "$framework" --auto-add-overlay --extra-packages "$extra" -F "$apk"
