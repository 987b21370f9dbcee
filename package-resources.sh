#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes
# and packages the app's and the libraries' resources with Debian's aapt: target/resources.ap_
# for Robolectric, and the libraries' R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes
res=(-S ../src/main/res) packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 takes no <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
# The app's own R is src/main/java/com/solrizo/drivertrack/R.java.
rm -rf generated-sources/r/com/solrizo
