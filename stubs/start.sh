#!/usr/bin/env bash
# The start: builds, then runs the stream-app server replacement and the program in Robolectric (see README).
# BUILD_DIR picks another build folder (default target/).
set -e
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target}
mvn -B -q -DskipTests -Dbuild.dir="$B" test-compile
# Robolectric prints every broadcast's receivers on stderr: left out.
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
	-cp "$B/test-classes:$B/classes:$B/aar/monitor/classes.jar:$B/aar/support-compat/classes.jar:$(cat "$B/classpath.txt")" \
	io.dcloud.stubs.Launcher "$@" 2> >(grep -v 'Matching wrappers' >&2)
