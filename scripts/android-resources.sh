#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml).
#  1. unpacks every .aar listed (in Maven classpath order) by maven-dependency-plugin:build-classpath
#  2. copies each aar's classes.jar (+ libs/*.jar) into target/classes (main aars)
#     or target/test-classes (test-only aars, e.g. androidx.test:monitor pulled in by Robolectric)
#  3. runs Debian's aapt (v1) over app res + all aar res: writes R.java for the app package and
#     every library package (--extra-packages) and the resource apk that Robolectric loads.
set -euo pipefail
BASEDIR=$1
TARGET=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$TARGET/android
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res unzip (.ci/run does)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# Skip when nothing changed (keeps R.java timestamps stable, so javac isn't forced to rebuild).
STAMP_FILE=$OUT/inputs.sha1
STAMP=$( { cat "$OUT/aars-all.txt" "$0" "$BASEDIR/src/main/AndroidManifest.xml"; \
           find "$BASEDIR/src/main/res" "$BASEDIR/src/main/assets" -type f -printf '%P %s %T@\n' | sort; } | sha1sum | cut -d' ' -f1)
if [ -f "$STAMP_FILE" ] && [ "$(cat "$STAMP_FILE")" = "$STAMP" ] && [ -f "$OUT/resources.ap_" ] \
   && [ -f "$TARGET/classes/.aars-unpacked" ]; then
  echo "android resources up to date"; exit 0
fi
rm -rf "$OUT/aars" "$OUT/gen" "$OUT/resources.ap_" "$STAMP_FILE"
# The aar set changed: drop classes unpacked from the previous set (an old version's classes would
# otherwise linger next to the new ones). javac/kotlinc then rebuild the app's classes too.
if [ -f "$TARGET/classes/.aars-unpacked" ]; then rm -rf "$TARGET/classes" "$TARGET/test-classes"; fi
mkdir -p "$OUT/aars" "$OUT/gen" "$TARGET/classes" "$TARGET/test-classes"

IFS=: read -r -a MAIN_AARS <<< "$(cat "$OUT/aars-main.txt")"
IFS=: read -r -a ALL_AARS <<< "$(cat "$OUT/aars-all.txt")"

unpack() { # aar destClassesDir
  local aar=$1 dest=$2 dir
  dir=$OUT/aars/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$dest"; fi
  if [ -d "$dir/libs" ]; then
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  fi
  echo "$dir"
}

RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for aar in "${MAIN_AARS[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$TARGET/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 (aapt2-era aars): rewrite <id name=".."/> to <item type="id" .../>, and drop format=
    # on redeclared android: attrs inside declare-styleable (constraintlayout 2.x does that).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 can't forward-reference ids (@id/x used before @+id/x): make every use a declaration.
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
    RES_ARGS+=(-S "$dir/res")
  fi
  # An R class for every library whose R.txt is non-empty, even without res/ of its own: its code may
  # use resources of its dependencies through its own R (non-namespaced R; e.g. androidx.media2.player.R).
  if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [[ ! " ${PKGS[*]-} " == *" $pkg "* ]]; then PKGS+=("$pkg"); fi
  fi
done
for aar in "${ALL_AARS[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$OUT/aars-main.txt"):" in *":$aar:"*) continue ;; esac
  unpack "$aar" "$TARGET/test-classes" >/dev/null
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

EXTRA=$(IFS=:; echo "${PKGS[*]-}")
set -x
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$BASEDIR/src/main/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/gen" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
set +x
touch "$TARGET/classes/.aars-unpacked"
echo "$STAMP" > "$STAMP_FILE"
