#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: puts each unpacked AAR's classes on the class
# path, compiles the app's and the AARs' resources with Debian's aapt into the package Robolectric
# reads (generating the libraries' R classes), and builds the native engine stand-in with gcc.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
unpacked="$target/aars-unpacked"
classes="$target/classes"
staged="$target/aapt-res"
gen="$target/generated-sources/aapt"
rm -rf "$staged" "$gen" "$unpacked"
mkdir -p "$classes" "$staged" "$gen" "$unpacked" "$target/native"

res_args=()
packages=()
for file in "$aars"/*.aar; do
    name="$(basename "$file" .aar)"
    aar="$unpacked/$name"
    unzip -q "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        (cd "$classes" && jar xf "$aar/classes.jar")
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        cp -r "$aar/res" "$staged/$name"
        # aapt predates these AARs: it knows neither <id name=".."/> nor the lStar attribute.
        find "$staged/$name" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$staged/$name")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra="$(IFS=:; echo "${packages[*]:1}")"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$gen" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

# androidx.core still reads the android: form of lStar; give it the number of the plain one.
grep -rl 'ColorStateListItem_lStar = ' "$gen" | while read -r r; do
    sed -i 's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar = \([0-9x]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' "$r"
done

java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libnative.so" "$base/stubs/native/native.c" -lpthread
