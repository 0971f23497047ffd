#!/usr/bin/env bash
# Build helper: unpacks the AARs that Maven copied to target/aars, puts their classes on the class
# paths (target/classes) and makes R (app and libraries) and the resource apk with Debian's aapt.
set -euo pipefail
T=target A=target/aar
rm -rf "$A" "$T/gen-res" "$T/generated-sources/r"
mkdir -p "$A" "$T/classes" "$T/generated-sources/r" "$T/gen-res/values" "$T/test-classes/com/android/tools"
pkgs=() res=()
for f in "$T"/aars/*.aar; do
  d="$A/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on android: attrs
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res+=(-S "$d/res")
  fi
done
# every library id declared once, so that forward @id/ references resolve
{ echo '<resources>'; cat "$A"/*/R.txt 2>/dev/null | awk '$2=="id"{print "<item type=\"id\" name=\"" $3 "\"/>"}' | sort -u; echo '</resources>'; } > "$T/gen-res/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$T/gen-res" "${res[@]}" \
  -A src/main/assets -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uni.dcloud.io.uniplugin_module
P
