#!/bin/sh
# The start: builds, then runs the host launcher (stubs/host), which starts the local replacement server and the
# manifest's launcher activity under Robolectric, prints its screen's texts and writes target/start-screen.png.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/jni \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.norrotec.rplayer.host.Start "$@"
