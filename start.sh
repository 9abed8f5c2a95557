#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-ins in stubs/: the upgrade service on port 8790
# and getprop (first on PATH). Each argument is the text or description of something on the screen
# to click, in turn. GETPROP_FILE picks another properties file, GETPROP_DIR another folder to
# find getprop in, START_QUALIFIERS=+night the dark theme.
set -eu
cd "$(dirname "$0")"
java stubs/upgrade-service/UpgradeService.java 8790 &
service=$!
trap 'kill $service 2>/dev/null' EXIT
actions=$(IFS='|'; echo "$*")
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    "-Dgetprop.file=${GETPROP_FILE:-$PWD/stubs/device.prop}" "-Dgetprop.dir=${GETPROP_DIR:-$PWD/stubs}" \
    "-Dstart.actions=$actions" "-Dstart.qualifiers=${START_QUALIFIERS:-}"
