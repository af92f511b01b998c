#!/bin/sh
# Builds the game, starts the stand-in server from stubs/ and shows the MIDlet in MicroEmulator.
# The JVM's HTTP proxy points the game's server host and its fixed gateway address at the stand-in.
cd "$(dirname "$0")" || exit 1
PORT=${PORT:-18080}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
java stubs/StandInServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
     -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
     --resizableDevice 320 240 --appclassloader system GMUD.GameMidlet
