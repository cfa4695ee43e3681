#!/bin/bash
# Stops the gateway stand-in that start.sh started (gateway.py, webdis, redis-server), by the pids it
# wrote to /tmp/gateway-*.pid, each only if that pid still runs the program named. Does nothing for a
# part that is not running.
for part in standin:gateway.py webdis:webdis redis:redis-server; do
    pidfile=/tmp/gateway-${part%%:*}.pid
    [ -f "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    if [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null < "/proc/$pid/cmdline" | grep -q "${part#*:}"; then
        kill "$pid"
        for _ in $(seq 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        kill -9 "$pid" 2>/dev/null
    fi
    rm -f "$pidfile"
done
exit 0
