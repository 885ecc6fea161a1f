#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (and target/test-aars), puts their classes on
# the class path (target/classes, target/test-classes) and links the app's resources with aapt:
# R sources for the app and each library, and the resource package that Robolectric loads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
t="$PWD/target"
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # aar file, classes folder
    local dir="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}
for aar in "$t"/aars/*/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*/*.aar; do
    [ -d "$t/aar/$(basename "$aar" .aar)" ] || unpack "$aar" "$t/test-classes"
done

args=(-S src/main/res)
packages=()
for dir in "$t"/aar/*/; do
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects aapt2's <id name=".."/> form.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework_res" "${args[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=app.ai.lab.bitaimplus
PROPS
