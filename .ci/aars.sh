#!/usr/bin/env bash
# Unpacks each AAR's classes.jar: main AARs into target/classes, test-only ones into target/test-classes.
set -e
dir="$1"
mkdir -p "$dir/classes" "$dir/test-classes" "$dir/aars/tmp"
for aar in "$dir"/aars/all/*.aar; do
  name=$(basename "$aar")
  if [ -f "$dir/aars/main/$name" ]; then out="$dir/classes"; else out="$dir/test-classes"; fi
  unzip -o -q "$aar" classes.jar -d "$dir/aars/tmp" 2>/dev/null || continue
  unzip -o -q "$dir/aars/tmp/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
  rm -f "$dir/aars/tmp/classes.jar"
done
