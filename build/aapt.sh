#!/usr/bin/env bash
# Makes R (for the app and for each library package whose classes read their own R) and the
# resource APK that Robolectric reads, with Debian's aapt. Library classes go into target/classes.
set -euo pipefail
aars=$1; target=$2; framework=$3
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
res=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] && [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    # aapt (v1) reads ids only as <item type="id">, not the <id> tag that aapt2 writes
    find "$dir/res" -path "*/values*" -name "*.xml" -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true; }
  [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; }
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$framework" "${assets[@]}" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=jp.ne.wi2.psa
PROPS
