#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied to target/aars/{main,test}, puts their classes
# on the class paths, and runs aapt once over the app's res/ and every AAR's res/, giving R.java for the app
# and each library, and target/android/resources.ap_ that Robolectric loads.
# Usage: android-resources.sh <basedir> <build-dir> <framework-res.apk>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=$3
AARS=$OUT/aars
GEN=$OUT/generated-sources/aapt
APKDIR=$OUT/android

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

for aar in "$AARS"/main/*.aar "$AARS"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt v1 wants <item type="id" name="x"/> for aapt2's <id name="x"/>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
done

extract_classes() { # <aar-root> <dest>
  local dir
  mkdir -p "$2"
  for dir in "$1"/*/; do
    [ -d "$dir" ] || continue
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$2"
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
}
extract_classes "$AARS/main" "$OUT/classes"
extract_classes "$AARS/test" "$OUT/test-classes"

res_args=(-S "$BASE/src/main/res")
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
packages=()
for dir in "$AARS"/main/*/; do
  [ -f "${dir}AndroidManifest.xml" ] || continue
  [ -d "${dir}res" ] && res_args+=(-S "${dir}res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"
mkdir -p "$GEN" "$APKDIR"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APKDIR/resources.ap_"
