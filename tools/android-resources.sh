#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unzips the AARs, puts their classes on the class path
# (main ones into classes/, test ones into test-aar-classes/), and has aapt make R for the app and
# every library package, and the resource package that Robolectric loads.
set -eu
# unzip exits 11 when a jar holds nothing but META-INF.
framework_res=$1
for a in aars/*.aar test-aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
done
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ ! -f "$j" ] || unzip -qqo "$j" -d classes -x 'META-INF/*' || [ $? -eq 11 ]
    done
done
for a in test-aars/*.aar; do
    j=aar/$(basename "$a" .aar)/classes.jar
    [ ! -f "$j" ] || unzip -qqo "$j" -d test-aar-classes -x 'META-INF/*' || [ $? -eq 11 ]
done
res=()
packages=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework_res" \
    -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J generated-sources/r -F resources.ap_
