#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes) and compiles src/main/res with every AAR's res/ into target/resources.ap_
# with Debian's aapt, writing R.java for the app, the account library and each AAR package.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=()
pkgs=tw.com.lanvotix.android.account
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
# aapt writes a Manifest.java per package when the manifest declares a permission; the app's
# own Manifest.java lives in src/main/java.
find "$T/generated-sources/r" -name Manifest.java -delete
