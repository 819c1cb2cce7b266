#!/usr/bin/env bash
# Makes a project's AAR dependencies usable by javac/kotlinc/Robolectric without Gradle:
#  - explodes each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  - compiles app res + every AAR's res with aapt v1 into target/resources.ap_ (the apk Robolectric loads)
#  - generates R.java for the app package and for every AAR package (same ids) in target/generated-sources/r
# The AAR lists come from maven-dependency-plugin:build-classpath (target/aars-main.txt, aars-test.txt),
# in Maven resolution order, i.e. dependents before their dependencies = aapt overlay priority.
set -euo pipefail
base=$1 target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$target/generated-sources/r
# classes dirs are wiped too: this runs before any compile, and stale AAR classes must not survive a version change
rm -rf "$target/aars" "$target/res-app" "$gen" "$target/classes" "$target/test-classes"
mkdir -p "$target/aars" "$gen" "$target/classes" "$target/test-classes"

# Source res written for AGP/aapt2 uses three things aapt v1 rejects; rewrite them in a copy:
#  <id name="x"/> (values)  ->  <item type="id" name="x"/>
#  <attr name="android:x" format="..."/> inside declare-styleable  ->  drop format (else "already defined")
#  forward references "@id/x" in layouts  ->  "@+id/x"
fixup() {
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$1" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

res_args=() pkgs=()
unpack() { # $1 = list file, $2 = class output dir, $3 = also take its res (yes/no)
  local aar dir jar list=()
  IFS=: read -r -a list < "$1" || true   # one line, no trailing newline
  for aar in "${list[@]}"; do
    dir=$target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    [ "$3" = yes ] || continue
    if [ -d "$dir/res" ]; then fixup "$dir/res"; res_args+=(-S "$dir/res"); fi
    # an AAR whose R.txt is non-empty may use <its package>.R even without res of its own (transitive ids)
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aars-main.txt" "$target/classes" yes
unpack "$target/aars-test.txt" "$target/test-classes" no
cp -r "$base/src/main/res" "$target/res-app" && fixup "$target/res-app"

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: app res + $(( ${#res_args[@]} / 2 )) AAR res dirs; R classes for: $extra"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$target/res-app" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  --output-text-symbols "$target" \
  -F "$target/resources.ap_"
