#!/usr/bin/env bash
# Unpacks the androidx AARs (classes into target/classes, test AARs into target/test-classes),
# patches the two res/values idioms that aapt v1 rejects, and makes R (for the app, its three
# library packages and each AAR's package) and target/resources.ap_ with Debian's aapt.
set -euo pipefail
target=$1
frameworkres=$2
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" src/main/assets

unpack() { # aar, classes dir
  local aar=$1 out=$2 dir="${1%.aar}"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res/values" ]; then
      for f in "$dir"/res/values*/*.xml; do
        sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g; s#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' "$f"
      done
    fi
    touch "$dir/.done"
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions (lifecycleScope…) through its .kotlin_module.
    [ -f "$j" ] && { unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; }
  done
  return 0
}

resargs=()
packages=(fr.zalritia.commons fr.zalritia.core fr.zalritia.tpe)
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  dir="${aar%.aar}"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

# The asset database that LMBDatabase copies for a new shop, made from its schema SQL
# (Debian package sqlite3); aapt -A below packs it into the APK.
db=src/main/assets/database/base_rcv5.db
if [ ! -f "$db" ] || [ src/main/sql/base_rcv5.sql -nt "$db" ]; then
  mkdir -p "$(dirname "$db")"; rm -f "$db" "$db.tmp"
  sqlite3 "$db.tmp" < src/main/sql/base_rcv5.sql; mv "$db.tmp" "$db"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$frameworkres" \
  -S src/main/res "${resargs[@]}" -A src/main/assets \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
