#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support-library AARs that copy-dependencies put in
# target/aar, puts their classes in target/classes, and has aapt make R for the app and for each
# library, and the resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aar
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F target/resources.ap_ --extra-packages "$extra"
