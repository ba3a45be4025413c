#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml), after
# maven-dependency-plugin has copied every AAR dependency to target/aar/<group path>/<artifact>/<version>/.
# Args: <basedir> <target dir> <JDK home> <app package> <extra R packages, colon-separated>
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes, so javac,
#     surefire and Robolectric all see them (Maven never puts an AAR on a class path)
#  2. Debian's aapt compiles src/main/res + every AAR's res/ -> R.java for the app package, the
#     extra packages and every AAR package, plus target/resources.ap_ (binary resources)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#  4. builds the native stand-ins stubs/native/<name>.c into target/native/lib<name>.so
set -euo pipefail
BASEDIR=$1; TARGET=$2; JDK=$3; APP_PACKAGE=$4; APP_EXTRA_PKGS=$5
AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/aapt
CLASSES=$TARGET/classes
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt/android-framework-res missing: installing them with apt-get" >&2
  if [ "$(id -u)" = 0 ]; then
    { apt-get install -y aapt android-framework-res || { apt-get update && apt-get install -y aapt android-framework-res; }; } >&2
  else
    echo "please run: sudo apt-get install -y aapt android-framework-res" >&2; exit 1
  fi
fi

# unzip is much faster than starting the JDK's jar tool ~60 times
unpack() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JDK/bin/jar" xf "$1"); fi; }

# 1. AARs: unpack, fix resources for aapt (v1), classes -> target/classes
mkdir -p "$CLASSES"
res_args=()
aar_pkgs=()
while IFS= read -r aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  unpack "$aar" "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unpack "$jar" "$CLASSES"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AAR resources are written for aapt2; aapt (v1) needs:
    #  <id name="x"/>                          -> <item type="id" name="x"/>
    #  <attr format="float" name="android:x"/> -> <attr name="android:x"/> (no re-definition of framework attrs)
    #  <attr name="android:lStar"/> dropped    (API 31 attr, unknown to the API 29 framework-res.apk)
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ]; then aar_pkgs+=("$pkg"); fi
  fi
done < <(find "$AAR_DIR" -name '*.aar' | sort)

# 2. aapt: src/main/res first (it wins), then the AARs' res as overlays (--auto-add-overlay).
#    --extra-packages writes the same R (same ids) into every listed package.
EXTRA=$(IFS=:; echo "${APP_EXTRA_PKGS}${aar_pkgs[*]:+:${aar_pkgs[*]}}")
rm -rf "$GEN"; mkdir -p "$GEN"
cmd=(aapt package -f -m --auto-add-overlay
  -M "$BASEDIR/src/main/AndroidManifest.xml"
  -S "$BASEDIR/src/main/res" "${res_args[@]}"
  -I "$FRAMEWORK_RES"
  -J "$GEN"
  --custom-package "$APP_PACKAGE"
  --extra-packages "$EXTRA"
  -F "$TARGET/resources.ap_")
if [ -d "$BASEDIR/src/main/assets" ]; then cmd+=(-A "$BASEDIR/src/main/assets"); fi
printf '%s\n' "${cmd[*]}" > "$TARGET/aapt-command.txt"
"${cmd[@]}"

# androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar, dropped above:
# alias it to the index of core's own lStar attribute (no-op for older core versions).
find "$GEN" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +

# 3. Robolectric 4.18.1 reads exactly these three keys (only android_resource_apk is required)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

# 4. native stand-ins, one library per C file (surefire passes -Djava.library.path=target/native)
mkdir -p "$TARGET/native"
for c in "$BASEDIR"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -ffp-contract=off -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$TARGET/native/lib$name.so" "$c" -lm
done
