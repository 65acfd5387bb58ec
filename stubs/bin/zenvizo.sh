#!/bin/bash
# Stands in for the application server's start script: starts (in the background, returning once
# it listens) or stops (by its recorded process id) the stand-in server zenvizo.standin.StandInServer.
#   ZENVIZO_BASE   its base folder (conf/server.xml ...), default stubs/base beside this script
#   ZENVIZO_TOOLS  the project folder holding target/zenvizo-tools.jar and target/lib, default ../..
HERE=$(cd "$(dirname "$0")" && pwd)
BASE=${ZENVIZO_BASE:-$HERE/../base}
TOOLS=${ZENVIZO_TOOLS:-$HERE/../..}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
PID=$BASE/logs/zenvizo.pid

case "$1" in
start)
    if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then
        echo "Zenvizo stand-in already running ($(cat "$PID"))"; exit 0
    fi
    mkdir -p "$BASE/logs"; rm -f "$PID"
    nohup "$JAVA" -Dzenvizo.base="$BASE" -cp "$TOOLS/target/zenvizo-tools.jar:$TOOLS/target/lib/*" \
        zenvizo.standin.StandInServer >"$BASE/logs/zenvizo.log" 2>&1 </dev/null &
    child=$!
    for i in $(seq 1 300); do
        if [ -s "$PID" ]; then echo "Zenvizo stand-in started ($(cat "$PID"))"; exit 0; fi
        if ! kill -0 $child 2>/dev/null; then cat "$BASE/logs/zenvizo.log" >&2; echo "Zenvizo stand-in failed to start" >&2; exit 1; fi
        sleep 0.1
    done
    kill $child; echo "Zenvizo stand-in did not start in 30 s" >&2; exit 1
    ;;
stop)
    if [ ! -f "$PID" ]; then echo "Zenvizo stand-in is not running"; exit 0; fi
    pid=$(cat "$PID")
    kill "$pid" 2>/dev/null
    for i in $(seq 1 100); do
        kill -0 "$pid" 2>/dev/null || { rm -f "$PID"; echo "Zenvizo stand-in stopped"; exit 0; }
        sleep 0.1
    done
    kill -9 "$pid" 2>/dev/null; rm -f "$PID"; echo "Zenvizo stand-in killed"
    ;;
*)
    echo "usage: zenvizo.sh start|stop" >&2; exit 2
    ;;
esac
