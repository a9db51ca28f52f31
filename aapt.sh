#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes go on the class path, their res into aapt) and
# generates R for com.castadraw and each library package, plus the resource .ap_ Robolectric reads.
# Called by the pom in generate-sources: aapt.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1 framework=$2
cd "$(dirname "$0")"
mkdir -p "$out/classes" "$out/aar/test-classes" "$out/generated-sources/r" src/main/assets
res=() pkgs=()
for kind in main test; do
  # Robolectric's own AARs go beside the test classes, where surefire does not look for tests.
  classes="$out/classes"; [ $kind = test ] && classes="$out/aar/test-classes"
  for aar in "$out/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # An empty classes.jar (support-v4 is only a bundle of others) makes unzip exit 11.
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; fi
      done
    fi
    [ $kind = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs+=("$pkg")
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -J "$out/generated-sources/r" -A src/main/assets \
  --extra-packages "$extra" -F "$out/resources.ap_"
