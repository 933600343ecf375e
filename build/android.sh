#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the AARs' classes on the class path,
# makes R and the resource package with aapt, tells Robolectric where they are, and makes the
# stub server's self-signed certificate with a trust store that holds it.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aars/unpacked" "$target/generated-sources/r" "$target/stub"

res_dirs=()
packages=()
unpacked() { local rel="${1#"$target/aars/"*/}"; echo "$target/aars/unpacked/${rel//\//_}"; }
unpack() { # $1 aar, $2 class output
    local aar="$1" out
    out="$(unpacked "$1")"
    if [ ! -d "$out" ]; then
        mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ] # 11: empty jar (support-v4)
    done
}

while IFS= read -r aar; do
    unpack "$aar" "$target/classes"
    out="$(unpacked "$aar")"
    case "$aar" in */androidx/*) continue ;; esac
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_dirs+=(-S "$out/res"); fi
    if [ -s "$out/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done < <(find "$target/aars/main" -name '*.aar' | sort)

while IFS= read -r aar; do
    main="$target/aars/main/${aar#"$target/aars/test/"}"
    [ -f "$main" ] || unpack "$aar" "$target/test-classes"
done < <(find "$target/aars/test" -name '*.aar' | sort)

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework_res" -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=myinbox.android.myinbox
PROPS

if [ ! -f "$target/stub/truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/stub/keystore.p12" \
        -storepass changeit -keypass changeit -noprompt
    keytool -exportcert -alias stub -keystore "$target/stub/keystore.p12" -storepass changeit -file "$target/stub/stub.cer"
    keytool -importcert -alias stub -file "$target/stub/stub.cer" -storetype PKCS12 \
        -keystore "$target/stub/truststore.p12" -storepass changeit -noprompt
fi
