#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (target/aar, from the pom's
# maven-dependency-plugin), puts the AARs' classes on the class paths and tells Robolectric
# where the linked resources and the manifest are.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() {  # unpack() FOLDER: each AAR copied there into a folder of its own
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
    done
}
unpack "$out/aar"
unpack "$out/aar-test"

res=(-S src/main/res)
packages=()
for dir in "$out"/aar/*/; do
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# AARs that only the tests bring (androidx.test:monitor from Robolectric).
for dir in "$out"/aar-test/*/; do
    [ -d "$dir" ] && [ ! -d "$out/aar/$(basename "$dir")" ] && [ -f "$dir/classes.jar" ] &&
        unzip -qo "$dir/classes.jar" -d "$out/aar-test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/smarttodo.ap_"

echo "android_resource_apk=$(pwd)/$out/smarttodo.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml" >> "$out/test-classes/com/android/tools/test_config.properties"
