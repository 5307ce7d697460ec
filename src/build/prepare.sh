#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) onto the class
# path, builds R and target/resources.ap_ with Debian's aapt, writes Robolectric's test config,
# and makes the stand-in quiz server's TLS key pair, trust store and hosts file.
# Usage: prepare.sh <target dir> <store password>
set -euo pipefail
T=$1; PASS=$2
B=$(cd "$(dirname "$0")/../.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aars/unpacked" "$T/generated-sources/r"

# 1. Unpack every AAR into its own folder; its classes go to classes/ (test AARs to test-classes/).
unpack() { # <aar folder> <classes folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$T/aars/test" ] || [ ! -e "$T/aars/main/$(basename "$aar")" ] || continue
    d="$T/aars/unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      unzip -qo "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        # aapt 1 cannot read these forms of newer library resources.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
          -e 's/(<attr) format="[^"]*" (name="android:[^"]*")/\1 \2/g' \
          -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
      fi
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"  # test-only AARs (androidx.test monitor)

# 2. R classes and compiled resources, the app's first so that they take precedence.
args=(-S "$B/src/main/res"); pkgs=()
for d in "$T"/aars/unpacked/*/; do
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
[ -d "$B/src/main/assets" ] && args+=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fennovio.fennovio
PROPS

# 3. The stand-in quiz server answers as api.quiz-service.example on this machine.
if [ ! -f "$T/quiz-trust.jks" ]; then
  rm -f "$T/quiz-server.jks" "$T/quiz-server.cer"
  keytool -genkeypair -alias quiz -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.quiz-service.example \
    -ext SAN=dns:api.quiz-service.example,dns:localhost,ip:127.0.0.1 -keystore "$T/quiz-server.jks" \
    -storetype JKS -storepass "$PASS" -keypass "$PASS" -noprompt
  keytool -exportcert -alias quiz -keystore "$T/quiz-server.jks" -storepass "$PASS" -file "$T/quiz-server.cer"
  keytool -importcert -alias quiz -file "$T/quiz-server.cer" -keystore "$T/quiz-trust.jks" -storetype JKS \
    -storepass "$PASS" -noprompt
fi
printf '127.0.0.1 api.quiz-service.example localhost\n::1 localhost\n' > "$T/hosts"
