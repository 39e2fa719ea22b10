#!/usr/bin/env bash
# Starts the app in its host: Robolectric launches the manifest's launcher activity, and the
# screen's title, visible texts, drawer items, dialogs and web pages are printed.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test -Dtest=ShowScreen -Dsurefire.failIfNoSpecifiedTests=false "$@" \
  | sed -n '/=== screen of/,/Tests run/p' | grep -v 'Tests run' | sed 's/\x1b\[[0-9;]*m//g'
