#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes on the class paths and links all resources with Debian's aapt
# into target/app.ap_ (read by Robolectric) and R.java sources for the app and every library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=()
packages=()
unpack() { # $1: folder of copied AARs, $2: where their classes go, $3: folder of AARs to skip
  for aar in "$1"/*/*.aar; do
    local name dir
    name=$(basename "$(dirname "$aar")")
    [[ -n ${3:-} && -d $3/$name ]] && continue
    dir=${aar%.aar}
    if [[ ! -d $dir ]]; then
      unzip -qo "$aar" -d "$dir"
      if [[ -d $dir/res ]]; then
        # aapt 10 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
          -e 's#android:lStar="[^"]*"##g' {} +
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [[ -f $jar ]]; then unzip -qo "$jar" -d "$2"; fi
    done
    [[ -d $dir/res ]] && res_dirs+=(-S "$dir/res")
    if [[ -s $dir/R.txt ]]; then
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes" "$T/aar/main"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$extra" \
  -S src/main/res "${res_dirs[@]}"
