#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied the AARs flat into
# target/aar/main and target/aar/test. Puts each AAR's classes on the class path, packages the app's
# and the AARs' resources with Debian's aapt into target/fallguard.apk for Robolectric, compiles the
# library R classes, and checks that aapt gives the ids of the hand-kept R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x $T/gen
mkdir -p $T/aar/x $T/gen $T/classes $T/test-classes/com/android/tools
res=()
pkgs=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        dir=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
        done
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # Debian's aapt knows neither <id name=".."/> nor core's android:lStar (API 31).
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"/d' {} +
            res+=(-S "$dir/res")
            pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -F $T/fallguard.apk -J $T/gen
find $T/gen -name R.java ! -path '*/com/bellarix/fallguard/*' > $T/gen/sources
javac -nowarn -d $T/classes @$T/gen/sources
grep -oE '\w+ = 0x\w+' src/main/java/com/bellarix/fallguard/R.java | while read -r name _ id; do
    if ! grep -qiE "int $name=$id;" $T/gen/com/bellarix/fallguard/R.java; then
        echo "aapt does not give $name the id $id of R.java: see src/main/res/values/public.xml" >&2
        exit 1
    fi
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/fallguard.apk" \
    "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
