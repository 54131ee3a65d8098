#!/usr/bin/env bash
# Builds R.java and the resource apk for the app and its support libraries.
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied the AARs to
# target/aar/main/*.aar (app) and target/aar/test/*.aar (Robolectric's). It
#  - unzips each AAR; classes.jar + libs/*.jar are extracted into target/classes (=> compile+test cp),
#    test-AAR classes into target/aar/test-classes (surefire additionalClasspathElements)
#  - runs ONE aapt over app res + every AAR res (--auto-add-overlay), writing R.java for the app
#    package and for every library package (--extra-packages), all with the same ids
#  - writes target/android/resources.ap_ and com/android/tools/test_config.properties (Robolectric)
set -euo pipefail
BASEDIR=$1 TARGET=$2 FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
GEN=$TARGET/generated-sources/r OUT=$TARGET/android CLASSES=$TARGET/classes
TESTCFG=$TARGET/generated-test-resources/android/com/android/tools
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

command -v "$AAPT" >/dev/null || { echo "aapt not found - run scripts/install-deps.sh" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing - run scripts/install-deps.sh" >&2; exit 1; }
rm -rf "$GEN" "$OUT" "$TESTCFG" "$TARGET/aar/test-classes"
mkdir -p "$GEN" "$OUT/assets" "$CLASSES" "$TESTCFG"

extract() { # zip -> dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

for a in "$TARGET"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; extract "$a" "${a%.aar}"
  extract "${a%.aar}/classes.jar" "$TARGET/aar/test-classes"
done

res_args=() pkgs=()
for a in "$TARGET"/aar/main/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; extract "$a" "$d"
  if [ -f "$d/classes.jar" ]; then extract "$d/classes.jar" "$CLASSES"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then extract "$j" "$CLASSES"; fi; done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
  # androidx (pulled in by the Play services AARs) redefines the support library's attributes;
  # its classes are taken, its resources are not, as the app's views are the support library's
  case $(basename "$d") in androidx.*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res"); pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
  fi
done
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"; fi
# the app's shared classes (com.welvitor.shared) read the app's own resources through their own R
pkgs+=(com.welvitor.shared)
extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: app res + ${#pkgs[@]} library res dirs; extra packages: $extra"

"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" -A "$OUT/assets" \
  --extra-packages "$extra" -J "$GEN" -F "$OUT/resources.ap_"

# Robolectric 4.18.1 (DefaultManifestFactory) reads only these three keys
cat > "$TESTCFG/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
echo "aapt: wrote $OUT/resources.ap_ and $(find "$GEN" -name R.java | wc -l) R.java files"
