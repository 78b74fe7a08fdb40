#!/usr/bin/env bash
# Run by the build (pom.xml) after the AARs are copied to target/aars: puts their classes and
# their R classes in target/classes, and links the app's resources with theirs into the
# resource APK that Robolectric loads (Debian's aapt). The app keeps its committed R.java.
set -e
cd "$(dirname "$0")"
out=target/aar
rm -rf $out && mkdir -p $out/gen target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res/values" ]; then
        # aapt 1 does not read the short <id name="x"/> form.
        sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -J $out/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.apk
rm $out/gen/com/norrerix/fabivoiceswap/R.java
javac -nowarn -d target/classes $(find $out/gen -name '*.java')
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=com.norrerix.fabivoiceswap
EOF
