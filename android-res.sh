#!/usr/bin/env bash
# Run by Maven at initialize. Unpacks the AARs that Maven copied to target/aars (the app's) and
# target/aars-test (test only) and puts their classes on the class paths, then compiles and links
# every resource with Debian's aapt2 into target/resources.ap_ (read by Robolectric) and the R
# classes of the app and of each library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/tmp" "$T/generated-sources/r"
rm -rf "$T/flat" && mkdir -p "$T/flat"

packages=()
links=()
unpack() { # folder of AARs, class folder, whether their resources are linked
    local aar dir jar
    for aar in "$1"/*/*.aar; do
        [ -f "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ "$3" = yes ] && [ -d "$dir/res" ]; then
            aapt2 compile --dir "$dir/res" -o "$T/flat/$(basename "$dir").zip"
            links+=(-R "$T/flat/$(basename "$dir").zip")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$T/aars" "$T/classes" yes
unpack "$T/aars-test" "$T/test-classes" no
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# The app's resources come last, so they win over the libraries'.
aapt2 link --auto-add-overlay -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --java "$T/generated-sources/r" -o "$T/resources.ap_" --extra-packages "$extra" \
    "${links[@]}" -R "$T/flat/app.zip"
