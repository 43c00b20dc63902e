#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar libraries copied to target/aars, puts
# their classes on the class path, mends the aapt2-era forms that Debian's aapt 1 rejects, then makes
# R.java (target/gen) and the resource apk that Robolectric reads (target/resources.ap_).
set -eu
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$T"/aars-test/*.aar; do
  name=$(basename "$a" .aar); d=$T/aar/$name
  mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  # aars that only the tests pull in go with the test classes
  out=$T/classes; [ -f "$T/aars/$name.aar" ] || out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null)
  done
  [ -f "$T/aars/$name.aar" ] && [ -d "$d/res" ] || continue
  grep -rl '@android:color/system_' "$d/res" | xargs -r -n1 dirname | sort -u | xargs -r rm -rf
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valratix.stravatogpx
PROPS
