#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# AARs to target/aar-files/{main,test}/. Arguments: <basedir> <build directory>.
#  1. unzips each AAR to target/aar/<name>/ (test-only ones to target/aar-test/<name>/);
#  2. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (main) or target/test-classes (test-only AARs such as androidx.test:monitor);
#  3. rewrites the two aapt2-only constructs in AAR values that aapt 1 rejects;
#  4. copies src/main/java, less the files listed in src/build/excluded-sources.txt, to
#     target/app-src, which the compilers read;
#  5. runs Debian's aapt over src/main/res + every AAR's res/, writing R.java for the app
#     package and, via --extra-packages, for every library package, plus target/resources.ap_.
set -euo pipefail
BASEDIR=$1
TARGET=$2
cd "$BASEDIR"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
shopt -s nullglob

rm -rf "$TARGET/aar" "$TARGET/aar-test"
for kind in main test; do
  out="$TARGET/aar"; classes="$TARGET/classes"
  if [ $kind = test ]; then out="$TARGET/aar-test"; classes="$TARGET/test-classes"; fi
  mkdir -p "$classes"
  for f in "$TARGET/aar-files/$kind"/*.aar; do
    d="$out/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/META-INF/versions" "$classes/module-info.class"
done

RES_ARGS=(-S src/main/res)
PKGS=()
for d in "$TARGET"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    #  <id name="x"/>                      -> <item type="id" name="x"/>   (lifecycle, savedstate)
    #  <attr format="f" name="android:x"/> -> <attr name="android:x"/>     (constraintlayout)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
# the app's own core library and the dialog library's ids read by MessageUtils get an R too
PKGS+=(com.cyralor.core com.hb.dialog)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$TARGET/app-src"
mkdir -p "$TARGET/app-src"
cp -r src/main/java/. "$TARGET/app-src/"
if [ -f src/build/excluded-sources.txt ]; then
  { grep -v '^#' src/build/excluded-sources.txt || true; } | while read -r f; do
    [ -n "$f" ] && rm -f "$TARGET/app-src/$f"
  done
fi
ASSET_ARGS=()
[ -d src/main/assets ] && ASSET_ARGS=(-A src/main/assets)
rm -rf "$TARGET/generated-sources/r"
mkdir -p "$TARGET/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"
