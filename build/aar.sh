#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aar and apklib libraries that copy-dependencies put in
# target/aar, puts their classes in target/classes, and makes R with aapt from the app's resources
# and theirs (target/generated-sources/r, target/resources.ap_), plus the test_config.properties
# that tells Robolectric where the manifest and the resources are.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf $t/aar-x $t/apklib $t/generated-sources/r
mkdir -p $t/aar-x $t/apklib $t/classes $t/generated-sources/r $t/test-config/com/android/tools
res=()
pkgs=()
add_res() { # dir manifest
    if [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; then
        res+=(-S "$1")
        pkgs+=("$(grep -o 'package="[^"]*"' "$2" | head -1 | cut -d'"' -f2)")
    fi
}
for f in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d $t/classes -x 'META-INF/*'
    done
    add_res "$d/res" "$d/AndroidManifest.xml"
done
# apklib: its src/ compiles with the project (pom: build-helper); its bundled support jar is not used,
# LinePageIndicator needs android.util.FloatMath, gone from SDK 35, and is not used; IcsLinearLayout's
# private hasDividerBeforeChildAt meets LinearLayout's protected one of SDK 35, so it is made protected.
for f in $t/aar/*.apklib; do
    d=$t/apklib/$(basename "$f" .apklib | sed 's/-[0-9.]*$//')
    unzip -qo "$f" -d "$d"
    rm -rf "$d/libs" "$d/src/com/viewpagerindicator/LinePageIndicator.java"
    sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
        "$d/src/com/viewpagerindicator/IcsLinearLayout.java"
    add_res "$d/res" "$d/AndroidManifest.xml"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.evvonia.ijugou
PROPS
