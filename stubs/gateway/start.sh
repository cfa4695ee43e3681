#!/bin/bash
# Starts the gateway stand-in on this machine: redis-server on 127.0.0.1:6399, webdis (Redis over HTTP)
# on 127.0.0.1:7379, the sample home loaded into Redis, and gateway.py (LuCI JSON-RPC, firmware files,
# the actor that answers the app's commands) on 127.0.0.1:8088. Stops an earlier instance first.
# Waits until all three answer; exits non-zero if one does not. stop.sh stops them.
set -u
cd "$(dirname "$0")"
./stop.sh

fail() { echo "start.sh: $1" >&2; exit 1; }
# wait_for <what> <command...>: retries the command for up to 10 s
wait_for() {
    local what=$1; shift
    for _ in $(seq 50); do
        "$@" >/dev/null 2>&1 && return 0
        sleep 0.2
    done
    fail "$what does not answer"
}

redis-server --port 6399 --bind 127.0.0.1 --notify-keyspace-events KA --save "" --appendonly no \
    --daemonize yes --pidfile /tmp/gateway-redis.pid --logfile /tmp/gateway-redis.log \
    || fail "redis-server did not start"
wait_for "redis-server" redis-cli -p 6399 ping

webdis webdis.json </dev/null >/dev/null 2>&1 &
echo $! > /tmp/gateway-webdis.pid
# the webdis that answers must be this one, talking to redis on 6399
wait_for "webdis" sh -c 'curl -sf http://127.0.0.1:7379/CONFIG/GET/port | grep -q "\"6399\""'

redis-cli -p 6399 < sample-home.redis > /tmp/gateway-sample-home.log 2>&1 || fail "loading sample-home.redis failed"
# redis-cli goes on after a refused command or a line it cannot parse
if grep -E '^(ERR|WRONGTYPE|NOSCRIPT|BUSY) |^Invalid argument' /tmp/gateway-sample-home.log >&2; then
    fail "sample-home.redis has refused commands (see /tmp/gateway-sample-home.log)"
fi

/usr/bin/python3 gateway.py </dev/null >/tmp/gateway-standin.log 2>&1 &
echo $! > /tmp/gateway-standin.pid
wait_for "gateway.py (see /tmp/gateway-standin.log)" curl -sf -d '{"jsonrpc":"2.0","method":"info.version","id":1}' \
    http://127.0.0.1:8088/cgi-bin/luci/rpc-qbee/info
# the actor listens for the app's commands
wait_for "actor.py (see /tmp/gateway-standin.log)" sh -c 'redis-cli -p 6399 PUBSUB NUMSUB stb:command | tail -1 | grep -qx 1'
echo "gateway stand-in: redis 127.0.0.1:6399, webdis 127.0.0.1:7379, JSON-RPC 127.0.0.1:8088 (logs /tmp/gateway-*.log)"
