#!/bin/bash
# Before javac: cordova-android 9.1.0's framework sources and cordova.js (npm registry), the classes of the
# support library's aars, the assets, and the R classes and resource package that aapt makes.
set -euo pipefail
T="$1"
if [ ! -d "$T/cordova/package" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
fi
mkdir -p "$T/classes" "$T/test-classes"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d="${aar%.aar}"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  case "$(basename "$d")" in androidx.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out" -x "META-INF/*" || [ $? -eq 11 ]
  if [ -d "$d/res" ] && [ "$out" = "$T/classes" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/assets"; mkdir -p "$T/assets/www"
cp -r src/main/assets/. "$T/assets/"
cp "$T/cordova/package/bin/templates/project/assets/www/cordova.js" "$T/assets/www/cordova.js"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
