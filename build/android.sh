#!/usr/bin/env bash
# Does the Android build's part that Maven can't: unpacks the AARs that Maven copied into
# target/aar-files (their classes onto the class paths), and links the app's resources with
# Debian's aapt into R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=()
packages=()
for aar in target/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    unzip -qo "$aar" -d "$dir"
    # androidx.test's monitor and espresso-idling-resource come with Robolectric: their classes
    # belong on the test class path.
    classes=target/classes
    if [[ $name == monitor-* || $name == espresso-* ]]; then classes=target/test-classes; fi
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    # Library classes read their own R classes at run time.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
