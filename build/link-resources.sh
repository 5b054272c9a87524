#!/bin/bash
# Puts the classes (and assets) of the AARs that Maven copied to target/aars on the class path (target/classes)
# and links the app's res with every AAR's res in one aapt run: R.java for the app and each library
# package, and the resources apk and test_config.properties that Robolectric loads the app from.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$T/assets
android_custom_package=briralix.photocallerscreenfullscreencallerid
PROPS
