#!/usr/bin/env bash
# Android glue for a plain-Maven build; exec-maven-plugin runs it in generate-sources.
#
# step "extract" (needs: AAR_FILES, AAR_DIR, CLASSES_DIR, TEST_CLASSES_DIR)
#   1. unzips every AAR that maven-dependency-plugin:copy put in $AAR_FILES/main and $AAR_FILES/test
#      into $AAR_DIR/<artifactId>-<version>/
#   2. unzips their classes.jar and libs/*.jar into $CLASSES_DIR (main AARs) or $TEST_CLASSES_DIR
#      (test AARs), so javac and surefire see them
#   3. inlines <macro> resources (Debian's aapt2 2.19 = Android 10 does not know <macro>)
# step "link" (needs: AAR_FILES, AAR_DIR, MANIFEST, RES_DIR, ANDROID_ALL_JAR, GEN_DIR, OUT_DIR)
#   4. builds a small resource package "android" holding the public framework symbols that are
#      newer than Debian's framework-res.apk (API 29), with the ids of android-all's android.R
#      (API 35), so that e.g. android:attr/lStar and @android:color/system_accent1_* link
#   5. aapt2 compile (app res + every AAR res) and aapt2 link -> $OUT_DIR/resources.ap_
#      (resources.arsc, compiled res/, binary manifest, assets) for Robolectric, R.java for the
#      app package and an R class for every library package (from the library's R.txt with the
#      final ids; or LIBRARY_R=extra-packages: aapt2 --extra-packages)
set -euo pipefail
export LC_ALL=C

STEPS=${STEPS:-extract link}
AAR_FILES=${AAR_FILES:?}
AAR_DIR=${AAR_DIR:?}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
JAVAP=${JAVAP:-javap}
LIBRARY_R=${LIBRARY_R:-r-txt}
ASSETS_DIR=${ASSETS_DIR:-}

log() { echo "android-prepare: $*"; }
die() { echo "android-prepare: ERROR: $*" >&2; exit 1; }
need() { command -v "$1" >/dev/null || die "'$1' not found ($2)"; }

shopt -s nullglob
main_aars=("$AAR_FILES"/main/*.aar)
test_aars=("$AAR_FILES"/test/*.aar)
aar_dir() { echo "$AAR_DIR/$(basename "$1" .aar)"; }

extract_step() {
  need unzip "apt-get install unzip"
  : "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
  rm -rf "$AAR_DIR"
  mkdir -p "$AAR_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
  local aar dir jar
  for aar in "${main_aars[@]}" "${test_aars[@]}"; do
    dir=$(aar_dir "$aar")
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  done
  for aar in "${main_aars[@]}"; do
    for jar in "$(aar_dir "$aar")"/classes.jar "$(aar_dir "$aar")"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$CLASSES_DIR"
    done
  done
  for aar in "${test_aars[@]}"; do
    for jar in "$(aar_dir "$aar")"/classes.jar "$(aar_dir "$aar")"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$TEST_CLASSES_DIR"
    done
  done
  log "extracted ${#main_aars[@]} main AARs into $CLASSES_DIR, ${#test_aars[@]} test AARs into $TEST_CLASSES_DIR"

  # <macro name="x">value</macro> is a compile-time alias: replace @macro/x by value, drop the macro
  local res files sed_script
  for res in "$AAR_DIR"/*/res; do
    files=$(grep -rl '<macro ' "$res" --include='*.xml' || true)
    [ -n "$files" ] || continue
    if grep -h '<macro ' $files | grep -vq '</macro>'; then die "multi-line <macro> in $res"; fi
    sed_script=$res.macros.sed
    grep -h '<macro ' $files \
      | sed -E 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1\\b|\2|g#' > "$sed_script"
    grep -rl '@macro/' "$res" | xargs -r sed -i -E -f "$sed_script"
    sed -i '/<macro /d' $files
    if grep -rq '@macro/' "$res"; then die "unresolved @macro in $res"; fi
    log "inlined $(wc -l < "$sed_script") <macro> resources in $res"
  done
}

framework_stub() { # -> $OUT_DIR/framework-stub/framework-stub.apk
  local stub=$OUT_DIR/framework-stub
  mkdir -p "$stub/res/values"
  "$AAPT2" dump resources "$FRAMEWORK_RES" | awk '$1 == "resource" { print $3 }' | sort -u > "$stub/framework-res.names"
  local types=(attr color dimen string integer bool id)
  "$JAVAP" -cp "$ANDROID_ALL_JAR" -constants "${types[@]/#/android.R\$}" \
    | awk '/^public final class android\.R\$/ { t = $4; sub(/.*\$/, "", t) }
           / static final int [A-Za-z0-9_]+ = -?[0-9]+;$/ { v = $NF; sub(/;/, "", v); print t "/" $(NF-2), v }' \
    | sort -k1,1 > "$stub/android-all.ids"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    join -v 1 "$stub/android-all.ids" "$stub/framework-res.names" | while read -r tn id; do
      local t=${tn%%/*} n=${tn#*/}
      printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$id"
      case $t in
        attr) echo "  <attr name=\"$n\"/>" ;;
        color) echo "  <color name=\"$n\">#00000000</color>" ;;
        dimen) echo "  <dimen name=\"$n\">0dp</dimen>" ;;
        string) echo "  <string name=\"$n\"></string>" ;;
        bool) echo "  <bool name=\"$n\">false</bool>" ;;
        integer) echo "  <integer name=\"$n\">0</integer>" ;;
        id) echo "  <item type=\"id\" name=\"$n\"/>" ;;
      esac
    done
    echo '</resources>'
  } > "$stub/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
  "$AAPT2" compile --dir "$stub/res" -o "$stub/res.zip"
  "$AAPT2" link -x --manifest "$stub/AndroidManifest.xml" -o "$stub/framework-stub.apk" "$stub/res.zip"
  log "framework stub: $(grep -c '<public ' "$stub/res/values/public.xml") public symbols of android-all missing from $(basename "$FRAMEWORK_RES")"
}

lib_package() { sed -nE 's/.*package="([^"]+)".*/\1/p' "$1/AndroidManifest.xml" | head -1; }

library_r_class() { # $1 = extracted AAR dir; writes $GEN_DIR/<package>/R.java
  local pkg out
  pkg=$(lib_package "$1")
  out=$GEN_DIR/${pkg//.//}
  mkdir -p "$out"
  awk -v pkg="$pkg" -v missing="$OUT_DIR/missing-symbols.txt" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    {
      k = $2 " " $3
      if (!(k in val)) { print pkg ": " k >> missing; next }
      if (!($2 in body)) types[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n"
    }
    END {
      print "package " pkg ";\n\n/** Generated by android-prepare.sh from " FILENAME " */\npublic final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}"
    }' "$OUT_DIR/R.txt" "$1/R.txt" > "$out/R.java"
}

link_step() {
  need "$AAPT2" "apt-get install aapt"
  need "$JAVAP" "install a JDK"
  : "${MANIFEST:?}" "${RES_DIR:?}" "${ANDROID_ALL_JAR:?}" "${GEN_DIR:?}" "${OUT_DIR:?}"
  [ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install android-framework-res)"
  [ -d "$AAR_DIR" ] || die "$AAR_DIR missing (run the extract step first)"
  rm -rf "$OUT_DIR" "$GEN_DIR"
  mkdir -p "$OUT_DIR/flat" "$GEN_DIR"

  framework_stub

  local aar dir overlays=() libs_with_r=() assets=() extra=() pkgs=()
  for aar in "${main_aars[@]}"; do
    dir=$(aar_dir "$aar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      "$AAPT2" compile --dir "$dir/res" -o "$OUT_DIR/flat/$(basename "$dir").zip"
      overlays+=(-R "$OUT_DIR/flat/$(basename "$dir").zip")
    fi
    if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
    # classes of a library with a non-empty R.txt reference the library's own R class
    if [ -s "$dir/R.txt" ]; then libs_with_r+=("$dir"); pkgs+=("$(lib_package "$dir")"); fi
  done
  "$AAPT2" compile --dir "$RES_DIR" -o "$OUT_DIR/flat/app.zip"
  if [ -n "$ASSETS_DIR" ] && [ -d "$ASSETS_DIR" ]; then assets=(-A "$ASSETS_DIR" "${assets[@]}"); fi
  if [ "$LIBRARY_R" = extra-packages ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
  # the R class's package when it differs from the manifest's (aapt2 refuses "app" there)
  if [ -n "${CUSTOM_PACKAGE:-}" ]; then extra+=(--custom-package "$CUSTOM_PACKAGE"); fi

  # library resources are overlays (-R) so that duplicates are allowed; the app's come last and win
  "$AAPT2" link -o "$OUT_DIR/resources.ap_" \
    -I "$FRAMEWORK_RES" -I "$OUT_DIR/framework-stub/framework-stub.apk" \
    --manifest "$MANIFEST" \
    --java "$GEN_DIR" ${extra[@]+"${extra[@]}"} \
    --output-text-symbols "$OUT_DIR/R.txt" \
    --auto-add-overlay "${overlays[@]}" -R "$OUT_DIR/flat/app.zip" "${assets[@]}"

  if [ "$LIBRARY_R" = r-txt ]; then
    for dir in "${libs_with_r[@]}"; do library_r_class "$dir"; done
    if [ -s "$OUT_DIR/missing-symbols.txt" ]; then
      log "$(wc -l < "$OUT_DIR/missing-symbols.txt") symbols named in library R.txt files do not exist in the linked resources (listed in $OUT_DIR/missing-symbols.txt)"
    fi
  fi
  log "linked $OUT_DIR/resources.ap_ ($(wc -l < "$OUT_DIR/R.txt") symbols); R classes: app + ${#pkgs[@]} library packages ($LIBRARY_R)"
}

for step in $STEPS; do
  case $step in
    extract) extract_step ;;
    link) link_step ;;
    *) die "unknown step $step" ;;
  esac
done
