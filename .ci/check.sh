#!/usr/bin/env bash
# Quick compile check for developers: javac on the given source files, pulling in what they reference
# from src/main/java and stubs/ through -sourcepath. Usage: bash .ci/check.sh BUILD_DIR FILE...
# BUILD_DIR must have been made once by: mvn -q compile -Dbuild.dir=BUILD_DIR (errors there don't matter).
set -e
b="$1"; shift
cd "$(dirname "$0")/.."
[ -f "$b/cp.txt" ] || mvn -q -o dependency:build-classpath -Dmdep.outputFile="$b/cp.txt" -Dmdep.includeScope=test -Dbuild.dir="$b" >/dev/null
[ -d "$b/aarclasses" ] || { mkdir -p "$b/aarclasses"; mkdir -p "$b/aarclasses/com"; cp -r "$b/classes/android" "$b/classes/androidx" "$b/test-classes/androidx" "$b/aarclasses/"; cp -r "$b/classes/com/nhaarman" "$b/aarclasses/com/" 2>/dev/null || true; }
aapt package -f -m -J "$b/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$b/resources.ap_"
rm -rf "$b/jc"; mkdir -p "$b/jc"
javac -nowarn -encoding UTF-8 -Xmaxerrs 10000 -d "$b/jc" -cp "$(cat "$b/cp.txt"):$b/aarclasses" \
  -sourcepath "src/main/java:stubs/sdk/java:stubs/server/java:src/test/java:$b/generated-sources/r" "$@"
