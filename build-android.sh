#!/usr/bin/env bash
# Makes the Android parts that Maven cannot: unpacks the support library aars that Maven copied
# (their classes into the class folders), runs aapt over the app's and their resources (R classes
# and the resources apk), and points Robolectric at the results.
#   build-android.sh main   before the app is compiled
#   build-android.sh test   before the tests run
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aars/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            mkdir -p "$2" && (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
    done
}

if [ "$1" = main ]; then
    unpack "$T/aar-main" "$T/classes"
    args=(-S src/main/res)
    packages=()
    for dir in "$T"/aars/*/; do
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    extra=$(IFS=:; echo "${packages[*]}")
    mkdir -p "$T/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
        -A src/main/assets -I "$FRAMEWORK" --extra-packages "$extra" \
        -J "$T/generated-sources/r" -F "$T/resources.ap_"
else
    unpack "$T/aar-test" "$T/test-classes"
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=oblanix.app
PROPS
fi
