#!/usr/bin/env bash
# Android plumbing for `mvn test` (run by Maven in generate-sources, from the project root).
# Reads the AAR lists written by dependency:build-classpath, then:
#  1. unzips each AAR, and its classes.jar and libs/*.jar into target/classes
#     (test-only AARs into target/test-classes);
#  2. mends each AAR's res for Debian's aapt (v1), which reads them after the app's res;
#  3. runs aapt once: R for the app and for every AAR package with resources
#     (target/generated-sources/r) and the resource APK Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."

out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "prepare-android: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }

rm -rf "$out/aar" target/generated-sources/r
mkdir -p "$out/aar" target/classes target/test-classes target/generated-sources/r

# aapt v1 reads aapt2-era resources badly in three ways; rewrite them in the unpacked copy.
mend_res() {
  local res=$1 values=() id ids=()
  mapfile -t values < <(find "$res" -path '*/values*/*.xml')
  if [ ${#values[@]} -gt 0 ]; then
    # <id name="x"/> -> <item type="id" name="x"/>; no format="..." on android: attrs in styleables
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
           -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
           -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' "${values[@]}"
  fi
  # layouts may use @id/x before any @+id/x: declare such ids in a values file first
  for id in $(grep -rhoE '@id/[A-Za-z0-9_.]+' "$res"/layout* 2>/dev/null | cut -d/ -f2 | sort -u); do
    grep -qs "type=\"id\" name=\"$id\"" "${values[@]}" /dev/null || ids+=("$id")
  done
  if [ ${#ids[@]} -gt 0 ]; then
    mkdir -p "$res/values"
    { echo '<resources>'; printf '  <item type="id" name="%s"/>\n' "${ids[@]}"; echo '</resources>'; } > "$res/values/aapt1-ids.xml"
  fi
}

res_dirs=() packages=()
unpack() {  # $1: the .aar, $2: where its classes go
  local dir="$out/aar/$(basename "$1" .aar)" jar
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then mend_res "$dir/res"; res_dirs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}

tr ':' '\n' < "$out/aars-main.txt" | sort -u > "$out/main.list"
tr ':' '\n' < "$out/aars-all.txt" | sort -u > "$out/all.list"
while read -r aar; do [ -n "$aar" ] && unpack "$aar" target/classes; done < "$out/main.list"
while read -r aar; do [ -n "$aar" ] && unpack "$aar" target/test-classes; done < <(comm -13 "$out/main.list" "$out/all.list")

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J target/generated-sources/r -F target/resources.ap_
echo "prepare-android: $(wc -l < "$out/all.list") AARs unpacked; R for the app and $extra"
