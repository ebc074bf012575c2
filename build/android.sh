#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class path, makes R and the
# resource apk with aapt, writes Robolectric's test config and builds the native stand-in "qiba".
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native" \
    "$target/test-classes/com/android/tools"

for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
done
rm -rf "$target/classes/META-INF"

crop=$(ls -d "$target"/aar/com.soundcloud.android.android-crop-*)
compat=$(ls -d "$target"/aar/com.android.support.support-compat-*)
aapt package -f -m --auto-add-overlay \
    --extra-packages com.soundcloud.android.crop:android.support.compat \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$crop/res" -S "$compat/res" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.altavia.bike.two
PROPS

gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$target/native/libqiba.so" stubs/native/qiba.c
