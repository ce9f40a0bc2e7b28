#!/usr/bin/env bash
# Resource step of the build (run by exec-maven-plugin in generate-sources):
# puts the AARs' classes on the class paths, links src/main/res with the AARs' res through
# Debian's aapt, writes the library R classes, checks R.java's ids against aapt's, and points
# Robolectric at the manifest and the resource table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/android/aar" "$T/android/extra/res/values" "$T/generated-sources/aapt" \
  "$T/classes" "$T/test-classes/com/android/tools"

# 1. Each AAR: its classes into target/classes (main) or target/test-classes (test only); its res kept.
res_args=() packages=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out="$T/classes"; [ -f "$T/aar/main/$name.aar" ] || out="$T/test-classes"
  dir="$T/android/aar/$name"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF too: Kotlin finds top-level functions through its *.kotlin_module files
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt2-only form that aapt v1 refuses
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 2. A tiny "android" package with the attributes that the API-29 framework-res.apk lacks.
cat > "$T/android/extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/android/extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/>
    <flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/>
    <flag name="connectedDevice" value="0x10"/>
    <flag name="mediaProjection" value="0x20"/>
    <flag name="specialUse" value="0x40000000"/>
  </attr>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$T/android/extra/AndroidManifest.xml" -S "$T/android/extra/res" \
  -F "$T/android/extra.apk"

# 3. The resource table and every R class.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$T/android/extra.apk" -I "$FRAMEWORK" -F "$T/android/resources.ap_" \
  -J "$T/generated-sources/aapt" --extra-packages "$extra" 2>&1 \
  | { grep -v 'ResourceType W' || true; }

# 4. The hand-written R.java keeps its numbers: each id that aapt also made must match.
made="$T/generated-sources/aapt/jp/solvitix/sossignal/R.java"
python3 - src/main/java/jp/solvitix/sossignal/R.java "$made" <<'PY'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[(kind, m.group(1))] = int(m.group(2), 0)
    return out
hand, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'R.{k}.{n}: R.java {v:#x}, aapt {made[(k, n)]:#x}' for (k, n), v in hand.items()
       if (k, n) in made and made[(k, n)] != v]
if bad: sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))
PY
rm "$made"

# 5. Robolectric reads these three keys.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=jp.solvitix.sossignal
PROPS
