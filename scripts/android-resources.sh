#!/bin/bash
# Maven has no Android packaging: this step (run by exec-maven-plugin in generate-sources) puts
# each AAR's classes on the class path (test-only AARs on the test class path), compiles the app's
# res/ together with every AAR's res/ through Debian's aapt, and writes R for the app and for each
# library package, plus the resource apk and manifest that Robolectric reads.
set -euo pipefail
FRAMEWORK_RES="$1"
T=target
X=$T/aars/x
mkdir -p $X $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # aar, class output dir
    local name; name=$(basename "$1" .aar)
    local dir=$X/$name
    if [ ! -f "$dir.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
        # aapt 10 predates some constructs of current AARs: rewrite a copy of their res/
        if [ -d "$dir/res" ]; then
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
                s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
                s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
                s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" name="$1" format="fraction">$2<\/item>/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        fi
        touch "$dir.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    return 0
}

RES_ARGS=()
PACKAGES=()
for aar in $T/aars/main/*.aar; do
    unpack "$aar" $T/classes
    name=$(basename "$aar" .aar)
    if [ -d "$X/$name/res" ] && [ -n "$(ls -A "$X/$name/res")" ]; then
        RES_ARGS+=(-S "$X/$name/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.xiaomi.tvdisplay
CONF
