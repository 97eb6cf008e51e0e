#!/usr/bin/env bash
# Links the app's manifest and res/ with the libraries' resources through Debian's aapt, as the
# Android build would: writes the resource table (target/resources.ap_), the libraries' R classes
# (target/generated-sources/aapt; the app's own R is the committed one) and the test_config
# properties through which Robolectric finds both.
# aapt v1 predates some forms the libraries' res/ use, so it reads copies with four fixes.
set -euo pipefail
main=$1 aars=$2 framework=$3 target=$4

libres=$target/lib-res gen=$target/generated-sources/aapt
rm -rf "$libres" "$gen" && mkdir -p "$libres" "$gen"
args=() packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    cp -r "$dir/res" "$libres/$name"
    find "$libres/$name" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
        s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
        s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;'
    find "$libres/$name" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
    args+=(-S "$libres/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/zenleno/study/R.java"

mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
