#!/bin/bash
# Starts the app under Robolectric: the songs API stand-in from stubs/, then the launcher, which
# opens SplashActivity, runs until MainActivity shows, prints the screen's texts and writes
# target/main-screen.png.
cd "$(dirname "$0")"
PORT=${PORT:-8089}
java stubs/api/src/songsapi/SongsApiServer.java "$PORT" stubs/api/data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 1 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
API_BASE_URL="http://127.0.0.1:$PORT/api/v10" mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
