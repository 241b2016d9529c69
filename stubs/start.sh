#!/usr/bin/env bash
# The start: builds, then runs the stream-app server replacement and the program in Robolectric (see README).
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
exec java -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
	io.dcloud.stubs.Launcher "$@"
