#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun in generate-sources).
# 1. Unpacks every AAR that dependency:build-classpath listed: its classes go into target/classes
#    (compile AARs) or target/test-classes (test-only AARs), its res/ is patched so that Debian's
#    aapt v1 (Android 10) accepts it.
# 2. Writes the merged manifest (the app's own plus the Firebase component registrars).
# 3. Runs aapt: R.java for the app and every library package, and the resource apk.
# 4. Points Robolectric at them through com/android/tools/test_config.properties.
set -euo pipefail
base=$1
out=$2
and=$out/android
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$and/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

IFS=: read -r -a aars < "$and/aars.txt" || true
IFS=: read -r -a testaars < "$and/test-aars.txt" || true

unpack() { # aar dir classes-dir
  local aar=$1 dir=$2 cls=$3
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      rm -rf "$dir"/res/*-v3[1-9] "$dir"/res/*-v3[1-9]-*
      python3 "$base/build/patch_res.py" "$dir/res"
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$cls"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$cls"; done
  return 0
}

resdirs=()
packages=()
i=0
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  i=$((i + 1))
  dir=$and/aar/$(printf '%03d' $i)-$(basename "$aar" .aar)
  unpack "$aar" "$dir" "$out/classes"
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done
for aar in "${testaars[@]}"; do
  [ -n "$aar" ] || continue
  case " ${aars[*]} " in *" $aar "*) continue ;; esac
  unpack "$aar" "$and/aar/test-$(basename "$aar" .aar)" "$out/test-classes"
done

# Merged manifest: the app's, with the Firebase component registrars that the libraries declare
# and CameraX's configuration holder (camera-camera2 names its default config provider there).
# Firebase Sessions is switched off here: its SessionLifecycleService gets no binder under
# Robolectric, and the failed message on its background thread ends the test JVM through
# Crashlytics' crash handler.
registrars=$(cat "$and"/aar/*/AndroidManifest.xml | tr '\n' ' ' | grep -o '<meta-data[^>]*com\.google\.firebase\.components:[^>]*>' | sed 's#/*>$#/>#' | sort -u | tr '\n' ' ' || true)
python3 - "$base/src/main/AndroidManifest.xml" "$and/AndroidManifest.xml" "$registrars" "$and"/aar/*camera-camera2*/AndroidManifest.xml <<'EOF'
import re, sys
src, dst, regs = sys.argv[1:4]
text = open(src).read()
camera = ''
for lib in sys.argv[4:]:
    block = ''.join(re.findall(r'<service\s[^>]*MetadataHolderService".*?</service>', open(lib).read(), re.S))
    camera += re.sub(r'\s+tools:\w+="[^"]*"', '', block)
service = ('<service android:name="com.google.firebase.components.ComponentDiscoveryService" '
           'android:exported="false">' + regs + '</service>')
sessions = '<meta-data android:name="firebase_sessions_enabled" android:value="false"/>'
text = text.replace('</application>', service + camera + sessions + '</application>', 1)
open(dst, 'w').write(text)
EOF

extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'org.elnenor.token' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$and/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$and/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$and/AndroidManifest.xml
android_resource_apk=$and/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=org.elnenor.token
EOF
