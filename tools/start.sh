#!/usr/bin/env bash
# Starts the app in its host, Robolectric: the manifest's launcher activity, as Android starts it,
# and prints what the screen shows (see src/test/java/com/garvoza/facescanner/demo/AppStart.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@" | sed -n '/^== /,/^\[INFO\] Tests run/p'
