#!/usr/bin/env bash
# ./run.sh test   builds the app and runs its tests
# ./run.sh start  starts the app in its host (Robolectric) and prints what its first screen shows
# Both install Debian's aapt and framework-res.apk where missing and bring up the stand-in
# backend (stubs/Backend.java) for the run, unless one already answers.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi

backend=""
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  java stubs/Backend.java &
  backend=$!
  trap 'kill $backend' EXIT
  for _ in $(seq 60); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.5
  done
fi

case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B -q test-compile surefire:test -Dtest=StartApp ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
