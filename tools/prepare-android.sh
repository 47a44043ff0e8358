#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (needs unzip, aapt, android-framework-res).
#   usage: tools/prepare-android.sh <project basedir> <target dir>
# 1. unzips each AAR copied to <target>/aar/{main,test} and its classes.jar into target/classes or
#    target/test-classes, which are on every class path;
# 2. compiles the app's res and every AAR's res with aapt into <target>/aapt/resources.ap_ and writes
#    one R.java per library package into <target>/generated-sources/aapt. The app's R stays the
#    committed R.java: res/values/public.xml pins its ids, and aapt's own R must agree with it.
set -euo pipefail
BASE=$1 TARGET=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
WORK=$TARGET/aapt GEN=$TARGET/generated-sources/aapt
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK/gen" "$WORK/assets" "$WORK/compat/values" "$GEN"
shopt -s nullglob

explode() {  # <dir with *.aar> <classes dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi; done
  done
}
explode "$TARGET/aar/main" "$TARGET/classes"
explode "$TARGET/aar/test" "$TARGET/test-classes"

# aapt v1 rejects <id name=.../> and android: attributes newer than framework-res (android:lStar).
for f in "$TARGET"/aar/*/*/res/values*/*.xml; do
  sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done
aapt dump resources "$FRAMEWORK" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u > "$WORK/framework-attrs"
grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+")' "$TARGET"/aar/*/*/res \
  | sed -E 's/^name="android:([^"]*)"$/\1/; s/^android:([A-Za-z0-9_]+)=$/\1/' | sort -u > "$WORK/aar-attrs"
compat=$WORK/compat/values/compat_attrs.xml
echo '<resources>' > "$compat"
for a in $(comm -23 "$WORK/aar-attrs" "$WORK/framework-attrs"); do
  grep -rlE "android:$a\b" "$TARGET"/aar/*/*/res | xargs -r sed -i -E -e "s#[[:space:]]android:$a=\"[^\"]*\"##g" \
    -e "s#<item name=\"android:$a\">[^<]*</item>##g" -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\"/>#g"
  echo "<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" >> "$compat"
done
echo '</resources>' >> "$compat"

res_args=() pkgs=()
for dir in "$TARGET"/aar/*/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"); fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$WORK/assets/"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" -S "$WORK/compat" "${res_args[@]}" \
  -A "$WORK/assets" -I "$FRAMEWORK" -F "$WORK/resources.ap_" -J "$WORK/gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"

# Every field of the committed R.java that has a resource must keep its value.
triples() {  # class.field=value (decimal) for each int field of an R.java
  awk '/class [A-Za-z_0-9]+/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
    /int [A-Za-z_0-9]+ *=/ { l = $0; sub(/.*int[ \t]+/, "", l); sub(/;.*/, "", l); gsub(/[ \t]/, "", l)
      split(l, kv, "="); v = kv[2]
      if (v ~ /^0x/) { h = v; v = 0; for (i = 3; i <= length(h); i++) v = v * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1 }
      printf "%s.%s=%d\n", c, kv[1], v }' "$1" | sort
}
app_r=$WORK/gen/space/alnevex/store/R.java
triples "$app_r" > "$WORK/generated"
bad=$(triples "$BASE/src/main/java/space/alnevex/store/R.java" \
  | awk -F= 'NR == FNR { have[$1]; next } $1 in have' "$WORK/generated" - | comm -23 - "$WORK/generated")
if [ -n "$bad" ]; then echo "R.java ids that res/values/public.xml does not keep: $bad" >&2; exit 1; fi
rm "$app_r"
cp -r "$WORK/gen/." "$GEN/"
