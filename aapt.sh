#!/bin/bash
# Called by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied
# every AAR into target/aar/. Unpacks them, puts their classes on the class path
# (target/classes), compiles app + library resources with Debian's aapt v1 into
# target/resources.ap_ (+ assets) and R.java for the app and each library package.
# $1 is the application id: a brand build renames the manifest package, R stays in com.lanlara.b2c.
set -euo pipefail
cd "$(dirname "$0")"
T=target X=target/aar-x APP_ID=${1:-com.lanlara.b2c}
rm -rf "$X" "$T/generated-sources/r" && mkdir -p "$X" "$T/generated-sources/r" "$T/classes"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$X/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d" && rm "$aar"   # consumed: a stale AAR cannot linger after a version change
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows <item type="id" .../>, not the <id .../> tag of newer AARs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id |<item type="id" |g; s|</id>|</item>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # library has resources: generate its own R class too
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rename=()
if [ "$APP_ID" != com.lanlara.b2c ]; then rename=(--rename-manifest-package "$APP_ID"); fi
aapt package -f -m --auto-add-overlay "${rename[@]}" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -F "$T/resources.ap_" -J "$T/generated-sources/r"
