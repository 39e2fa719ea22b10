#!/usr/bin/env bash
# Builds the app and runs all tests from a clean checkout, installing what the build needs.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res unzip
fi
if ! command -v ffmpeg >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq ffmpeg
fi
mvn -B test "$@"
