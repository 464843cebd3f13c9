#!/usr/bin/env bash
# Plays the Android Gradle plugin's part before javac (run by mvn): brings Capacitor from npm, unpacks the AndroidX
# and Cordova libraries that target/libs holds, links all resources with aapt into target/app.ap_ and the R classes,
# and makes the trust store that stubs/TripsServer.java serves and the tests trust.
set -euo pipefail
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for f in $t/libs/* $t/test-libs/*; do
  case $f in */test-libs/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  case $f in *.jar) unzip -qo "$f" -d $out; continue ;; esac
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar, which its framework (API 29) lacks.
  sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$d"/res/values/values.xml
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/app.ap_ --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
[ -f $t/trips.p12 ] || keytool -genkeypair -keystore $t/trips.p12 -storetype PKCS12 -storepass roadline -alias trips \
  -keyalg RSA -validity 3650 -dname CN=trips.example -ext SAN=dns:trips.example 2>/dev/null
