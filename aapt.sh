#!/bin/sh
# Android resources for a Maven + Robolectric build with Debian's aapt2 (package aapt, Android 10) and
# the API 29 framework-res.apk. Run by maven-antrun-plugin (generate-sources) in the project dir, after
# maven-dependency-plugin copied every AAR to target/aar/. Usage: sh aapt.sh <app package>
# The app's R.java is committed with fixed ids: they are passed to aapt2 as --stable-ids, and the R.java
# that aapt2 writes for the app package is deleted; the libraries' R classes are kept and compiled.
set -eu
PKG=$1; T=$PWD/target; W=$T/aapt; GEN=$T/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/$(echo "$PKG" | tr . /)/R.java
rm -rf "$W" "$GEN"; mkdir -p "$W/aar" "$W/flat" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. each AAR: classes.jar + libs/*.jar -> target/classes (compile and test class path); res -> aapt2 compile
R=""; EP=""
for f in "$T"/aar/*.aar; do
  n=$(basename "$f" .aar); d=$W/aar/$n
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
  if [ -s "$d/R.txt" ]; then EP="$EP:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"; fi
  [ -d "$d/res" ] || continue
  # res newer than aapt2 10 / API 29: expand <macro>s (material); API 31+ refs: android:lStar (core,
  # material), @android:color/system_* (material's -v31/-v34 dynamic colours) -> black
  { grep -rho '<macro name="[^"]*">[^<]*</macro>' "$d/res" || true; } \
    | sed 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#s|@macro/\1\\b|\2|g#' > "$W/fix.sed"
  cat >> "$W/fix.sed" <<'SED'
s#<macro name="[^"]*">[^<]*</macro>##g
s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g
s# android:lStar="[^"]*"##g
s#@android:color/system_[a-z0-9_]*#@android:color/black#g
SED
  grep -rlE 'macro|android:lStar|@android:color/system_' "$d/res" | xargs -r sed -i -f "$W/fix.sed"
  aapt2 compile --dir "$d/res" -o "$W/flat/$n.zip"
  R="$R -R $W/flat/$n.zip"
done
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
LINK="aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay $R -R $W/flat/app.zip $A"

# 2. pass 1 only to learn real names (R field Foo_Bar may be style Foo.Bar); then the stable-ids file
$LINK -o "$W/pass1.ap_" --emit-ids "$W/pass1.ids"
awk -v P="$PKG" -v W="$W" 'FNR==NR { split($1, a, ":"); n=a[2]; gsub(/\./, "_", n); real[n]=a[2]; next }
  /static final class/ { t=$0; sub(/.*class[ \t]+/, "", t); sub(/[ \t{].*/, "", t) }
  /static final int [A-Za-z0-9_]+[ \t]*=/ { l=$0; sub(/.*static final int[ \t]+/, "", l)
    n=l; sub(/[ \t=].*/, "", n); v=l; sub(/^[^=]*=[ \t]*/, "", v); sub(/[ \t;].*/, "", v)
    if (v !~ /^0x/) v=sprintf("0x%08x", v); k=t "/" n
    if (!(k in real)) print k " " v > (W "/reserved.txt")
    print P ":" ((k in real) ? real[k] : k) " = " tolower(v) }' "$W/pass1.ids" "$APP_R" > "$W/stable.ids"

# 3. pass 2: resource apk + library R classes; check that every id of R.java that exists came out as committed
$LINK -o "$T/resources.ap_" --stable-ids "$W/stable.ids" --emit-ids "$W/final.ids" --java "$GEN" --extra-packages "${EP#:}"
rm -f "$GEN/$(echo "$PKG" | tr . /)/R.java"
awk 'FNR==NR { id[$1]=$3; next } ($1 in id) && id[$1] != $3 { print "aapt.sh: id mismatch: " $0 " but got " id[$1]; bad=1 }
  END { exit bad }' "$W/final.ids" "$W/stable.ids"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
