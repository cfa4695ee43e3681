"""Stands in for the gateway's device control: it carries out the commands the set-top box app
publishes over Redis, the way the gateway would, by changing the device states in Redis and
announcing them. gateway.py imports it and runs run() in a thread; `python3 actor.py [port]` runs it
alone. Debian's /usr/bin/python3 with python3-redis. Channels, keys and payloads: README.md,
"Redis keys and channels".
"""

import json
import sys
import time
from datetime import datetime, timezone

import redis

COMMAND_CHANNEL = "stb:command"  # {"id": device id, "command": name}
SCENE_CHANNEL = "stb:scene"      # scene id
APP_CHANNEL = "stb:app"          # {"id": device id, "app": app id, "" stops the running app}

# command -> (device classes that take it, state field, value)
COMMANDS = {
    "on": (("switch", "bulb"), "status", "active"),
    "off": (("switch", "bulb"), "status", "inactive"),
    "privacy_on": (("camera",), "privacy", "1"),
    "privacy_off": (("camera",), "privacy", "0"),
    "siren_on": (("camera",), "siren", "1"),
    "siren_off": (("camera",), "siren", "0"),
    "record_start": (("camera",), "recording", "1"),
    "record_stop": (("camera",), "recording", "0"),
    "play": (("media",), "status", "play"),
    "pause": (("media",), "status", "pause"),
}


def log(*args):
    print("actor:", *args, file=sys.stderr, flush=True)


def announce(r, device_id, field, value):
    """A state change as the gateway makes it: SET the state key, PUBLISH the value on its name."""
    key = "device:%s:state:%s" % (device_id, field)
    r.set(key, value)
    r.publish(key, value)


def update_total_power(r):
    """The power meters (class totalpower) show the sum of the switches' power."""
    total = 0.0
    for key in r.scan_iter("device:*:meta:class"):
        if r.get(key) == "switch":
            total += float(r.get(key.replace(":meta:class", ":state:power")) or 0)
    for key in r.scan_iter("device:*:meta:class"):
        if r.get(key) == "totalpower":
            announce(r, key.split(":")[1], "power", "%g" % total)


def command(r, device_id, name):
    device_class = r.get("device:%s:meta:class" % device_id)
    if r.get("device:%s:state:online" % device_id) != "1":
        log("device %r is offline" % device_id)
        return
    if name == "snapshot" and device_class == "camera":
        announce(r, device_id, "snapshot", datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"))
        return
    if name not in COMMANDS or device_class not in COMMANDS[name][0]:
        log("no command %r for device %r (class %r)" % (name, device_id, device_class))
        return
    _, field, value = COMMANDS[name]
    announce(r, device_id, field, value)
    if device_class == "switch":
        load = r.get("device:%s:meta:load" % device_id) or "0"
        announce(r, device_id, "power", load if value == "active" else "0")
        update_total_power(r)


def activate_scene(r, scene_id):
    actions = r.get("scene:%s:meta:actions" % scene_id)
    if actions is None:
        log("no scene %r" % scene_id)
        return
    for action in json.loads(actions):
        command(r, action["id"], action["command"])


def run_app(r, device_id, app_id):
    device_class = r.get("device:%s:meta:class" % device_id)
    if app_id and not r.exists("app:%s:%s:meta:name" % (device_class, app_id)):
        log("no app %r for device %r (class %r)" % (app_id, device_id, device_class))
        return
    announce(r, device_id, "app", app_id)


def handle(r, channel, data):
    try:
        if channel == COMMAND_CHANNEL:
            message = json.loads(data)
            command(r, message["id"], message["command"])
        elif channel == SCENE_CHANNEL:
            activate_scene(r, data)
        elif channel == APP_CHANNEL:
            message = json.loads(data)
            run_app(r, message["id"], message.get("app") or "")
    except (ValueError, KeyError, TypeError) as e:
        log("bad message on %s: %r (%s)" % (channel, data, e))


def run(redis_port=6399):
    """Listens on the command channels until the process ends; reconnects when Redis goes away."""
    r = redis.Redis(host="127.0.0.1", port=redis_port, decode_responses=True)
    while True:
        try:
            pubsub = r.pubsub(ignore_subscribe_messages=True)
            pubsub.subscribe(COMMAND_CHANNEL, SCENE_CHANNEL, APP_CHANNEL)
            for message in pubsub.listen():
                if message["type"] == "message":
                    handle(r, message["channel"], message["data"])
        except redis.ConnectionError as e:
            log("redis:", e)
            time.sleep(1)


if __name__ == "__main__":
    run(int(sys.argv[1]) if len(sys.argv) > 1 else 6399)
