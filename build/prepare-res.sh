#!/bin/bash
# Build glue run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# on the class paths, makes their res readable by Debian's aapt 10 and runs aapt once, writing R for
# the app and every library package plus the resource apk that Robolectric reads.
set -e
base=$1 target=$2 framework=$3
for kind in aar aar-test; do
  classes=$target/classes; [ $kind = aar-test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for a in "$target"/$kind/*/*.aar; do
    [ -e "$a" ] || continue
    x=${a%.aar}; [ -d "$x" ] && [ "$x" -nt "$a" ] && continue
    rm -rf "$x"; unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/*' module-info.class -d "$classes" 2>/dev/null || [ $? = 11 ]
    done
    if [ -d "$x/res" ]; then
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$x/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
done
res=() pkgs=()
for x in $(ls -d "$target"/aar/*/*/ | sort); do
  [ -d "$x/res" ] || continue
  res+=(-S "$x/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
