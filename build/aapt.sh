#!/bin/bash
# Runs before compile (exec-maven-plugin, phase generate-sources).  usage: aapt.sh BASEDIR TARGETDIR
#  1. puts the classes of every unpacked AAR (T/aar/main/*) into T/classes,
#     and those of test-only AARs (T/aar/all/* not in main) into T/test-aar-classes;
#  2. copies the AARs' res/ trees, rewrites them for aapt v1 (build/fix_res.py), and runs aapt once
#     over src/main/res + all of them: R.java for the app and one per library package
#     (T/generated-sources/r) and the compiled resources with the assets (T/resources.ap_);
#  3. writes Robolectric's test_config.properties so tests use those resources.
set -euo pipefail
B=$1; T=$2; APP_PKG=com.meldavo
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aapt $T/aar $T/generated-sources/r $T/test-aar-classes; mkdir -p $T/aapt/res $T/generated-sources/r $T/classes $T/test-aar-classes
for k in main all; do
  for f in $T/aar-files/$k/*.aar; do [ -f "$f" ] || continue; n=$(basename $f .aar); mkdir -p $T/aar/$k/$n; unzip -q -o $f -d $T/aar/$k/$n; done
done
for d in $T/aar/main/*/; do
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -x 'META-INF/*' -d $T/classes
  for l in $d/libs/*.jar; do [ -f "$l" ] && unzip -q -o "$l" -x 'META-INF/*' -d $T/classes; done
done
for d in $T/aar/all/*/; do
  n=$(basename $d); [ -d $T/aar/main/$n ] && continue
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -x 'META-INF/*' -d $T/test-aar-classes
done
SARGS=(); PKGS=()
for d in $T/aar/main/*/; do
  n=$(basename $d)
  [ -s $d/R.txt ] || [ -n "$(find $d/res -type f 2>/dev/null | head -1)" ] || continue
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  # me.dm7's R classes stand in the source tree with pinned ids (res/values/public.xml)
  case $pkg in me.dm7.*) ;; *) [ -s $d/R.txt ] && PKGS+=($pkg);; esac
  if [ -d $d/res ]; then cp -r $d/res $T/aapt/res/$n; SARGS+=(-S $T/aapt/res/$n); fi
done
python3 $B/build/fix_res.py --api29 $T/aapt/res/*
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "${EXTRA} ${SARGS[*]}" > $T/aapt/args.txt
AARGS=(); [ -d $B/src/main/assets ] && AARGS=(-A $B/src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package $APP_PKG ${EXTRA:+--extra-packages $EXTRA} \
  -M $B/src/main/AndroidManifest.xml -S $B/src/main/res "${SARGS[@]}" "${AARGS[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_
# The API 29 framework has no android:lStar; core's ColorStateListInflaterCompat reads
# R.styleable.ColorStateListItem_android_lStar, so alias it to the library's own lStar index.
grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r | xargs -r sed -i -E 's/^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static\2 int ColorStateListItem_android_lStar = \3;/'
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=$APP_PKG
P
echo "aapt: $(find $T/generated-sources/r -name R.java | wc -l) R.java files, ${#SARGS[@]} res args"
