#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency (transitive, all scopes) to target/aar-files/. It
#  1. unpacks each AAR to target/aar/<groupId>.<artifactId>-<version>/ and extracts the classes
#     of its classes.jar and libs/*.jar into target/aar-classes/ (kotlinc's class path for the
#     main compile, see pom.xml) and into target/classes/ (seen there by javac, the Kotlin test
#     compile and surefire);
#  2. runs Debian's aapt once: R.java for the app package and one R class per AAR package
#     (--extra-packages) into target/generated-sources/aapt, and target/aapt/resources.apk,
#     which Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail

BASE=$(cd "${1:-.}" && pwd)
TARGET=$BASE/target
AAR_FILES=$TARGET/aar-files
AAR_DIR=$TARGET/aar
AAR_CLASSES=$TARGET/aar-classes
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "aapt-res.sh: $tool not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "aapt-res.sh: $FRAMEWORK_RES not found (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$GEN" "$OUT" "$AAR_CLASSES"
mkdir -p "$GEN" "$OUT" "$AAR_CLASSES" "$CLASSES" "$AAR_DIR"

# With several -S, aapt gives the leftmost directory precedence: the app's own res first.
res_args=(-S "$RES")
pkgs=()
shopt -s nullglob
for aar in "$AAR_FILES"/*.aar; do
  d=$AAR_DIR/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d" -x 'jni/*' 'assets/*' 'aidl/*' 'lint.jar' 'proguard.txt' 'annotations.zip' 'public.txt'
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$AAR_CLASSES" -x 'META-INF/MANIFEST.MF'
  done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # the AAR's package, from <manifest package="..."> (may span lines)
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && pkgs+=("$p")
done
cp -r "$AAR_CLASSES"/. "$CLASSES"/

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${assets[@]}"
     -J "$GEN" --extra-packages "$extra"
     -F "$OUT/resources.apk")
printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
"${cmd[@]}"
echo "aapt-res.sh: $(ls "$AAR_FILES"/*.aar | wc -l) AARs unpacked; $(find "$GEN" -name R.java | wc -l) R.java files; $OUT/resources.apk ($(stat -c %s "$OUT/resources.apk") bytes)"
