#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs (classes into the output folders), makes R and the resources
# package with Debian's aapt, and builds the native stand-in libLANTEREN with gcc.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aars $T/generated-sources/r $T/native

unpack() { # unpack AAR into target/aars/NAME and its classes.jar into folder $2
  local aar=$1 dir=$T/aars/$(basename "$1" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' >&2 2>/dev/null || true
  echo "$dir"
}

res=() pkgs=()
IFS=: read -ra main <<< "$(cat $T/aar-main.txt)"
for aar in "${main[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" $T/classes)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
IFS=: read -ra all <<< "$(cat $T/aar-test.txt)"
for aar in "${all[@]}"; do
  [[ -n "$aar" && ":$(cat $T/aar-main.txt):" != *":$aar:"* ]] && unpack "$aar" $T/test-classes > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $T/native/libLANTEREN.so stubs/native/LANTEREN.c
