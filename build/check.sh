#!/bin/bash
# Compile-check for developers working side by side: copies the work tree to /tmp/check-<name>
# and compiles it there (main and test sources), printing the errors.
# Usage: bash build/check.sh <name>
name=${1:-dev}
dir=/tmp/check-$name
base=$(cd "$(dirname "$0")/.." && pwd)

rm -rf "$dir" && mkdir -p "$dir" && (cd "$base" && tar cf - --exclude=./target --exclude=./.git .) | (cd "$dir" && tar xf -)
cd "$dir" && mvn -B -o -q test-compile 2>&1 | grep -E "ERROR|error:|BUILD|\.java|\.kt" | head -${LINES_MAX:-150}
