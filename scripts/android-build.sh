#!/usr/bin/env bash
# Does what the Android Gradle plugin would for this Maven build: unzips each AAR's classes into
# the class output folders, links the app's and the AARs' resources with Debian's aapt into the
# resource package that Robolectric loads, generates R for the app and the libraries, and makes
# the stand-in backend's TLS key and the trust store that the test JVM and the start use.
set -euo pipefail
T=${1:?target folder}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/aapt" "$T/generated-sources/aapt"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
  done
  rm -rf "$tmp"; return 0
}

packages=()
res_args=()
for aar in "$T"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  out="$T/aar-res/$name"
  if [ ! -f "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unpack_classes "$aar" "$T/classes"
    unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
    # Debian's aapt (Android 10) reads neither the short id form nor the lStar attribute.
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} + 2>/dev/null || true
    touch "$out/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$out/res" ] && res_args+=(-S "$out/res")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  [ -f "$T/test-classes/.$(basename "$aar").done" ] && continue
  unpack_classes "$aar" "$T/test-classes"
  touch "$T/test-classes/.$(basename "$aar").done"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$ROOT/src/main/assets" -I "$FRAMEWORK" -J "$T/generated-sources/aapt" \
  --extra-packages "$extra" -F "$T/aapt/resources.ap_"
# core reads ColorStateListItem_android_lStar, which this aapt does not know.
find "$T/generated-sources/aapt" -name R.java -exec sed -i \
  's#^\(\s*\)public static final int ColorStateListItem_lStar=\(.*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +

# The stand-in backend's certificate for the app's hosts, and a trust store holding it.
TLS="$T/stub-tls"
if [ ! -f "$TLS/truststore.p12" ]; then
  mkdir -p "$TLS"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=musicapp.example -ext SAN=dns:musicapp.example,dns:www.musicapp.example,dns:api.musicapp.example,dns:web.musicapp.example \
    -storetype PKCS12 -keystore "$TLS/server.p12" -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias backend -keystore "$TLS/server.p12" -storepass changeit -file "$TLS/backend.cer" >/dev/null
  keytool -importcert -noprompt -alias backend -file "$TLS/backend.cer" -storetype PKCS12 \
    -keystore "$TLS/truststore.p12" -storepass changeit >/dev/null
fi
