#!/usr/bin/python3
"""Stand-in for the home-automation gateway (a LuCI box on the set-top box's LAN), for runs and tests
on this machine. Debian's /usr/bin/python3, standard library (actor.py, which it starts, needs python3-redis).

It does what the app needs from the gateway's web server on 127.0.0.1:8088:
- POST /cgi-bin/luci/rpc-qbee/{network,system,info}: the LuCI JSON-RPC methods the app calls, answered
  from the settings kept in memory here (set methods change them, get methods report them,
  system.restore_factory puts the factory settings back). Replies are
  {"id": .., "result": {"status": "OK", "result": <payload>}}; a refused call has another status and
  the message in result.result, as the app's callers read it.
- GET /files/<name>: files from the folder in env GATEWAY_FILES (default /tmp/gateway-files), where
  the box's firmware update is downloaded from.
- GET /pages/<name>: a plain page per path, for custom URL tiles that point here.
At start it imports actor.py beside it (the part that acts on the app's Redis commands), if present,
and runs actor.run(6399) in a daemon thread.
"""

import copy
import datetime
import html
import ipaddress
import json
import os
import shutil
import sys
import threading
import zoneinfo
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
PORT = 8088
REDIS_PORT = 6399
HERE = os.path.dirname(os.path.abspath(__file__))
FILES_DIR = os.environ.get("GATEWAY_FILES", "/tmp/gateway-files")
# The WAN cable is unplugged while this file exists (a run or test creates it and removes it again).
WAN_UNPLUGGED = os.environ.get("GATEWAY_WAN_UNPLUGGED", "/tmp/gateway-wan-unplugged")
ZONEINFO_DIR = "/usr/share/zoneinfo"
RPC_PREFIX = "/cgi-bin/luci/rpc-qbee/"

FIRMWARE_VERSION = "2.4.1"
# What lies beyond the WAN port (documentation address ranges): the lease the upstream DHCP server
# offers and the address the PPPoE peer assigns.
UPSTREAM_DHCP = {"addr": "192.0.2.57", "netmask": "255.255.255.0", "router": "192.0.2.1",
                 "dns": ["192.0.2.1", "198.51.100.53"]}
PPPOE_PEER = {"addr": "203.0.113.84", "netmask": "255.255.255.255", "router": "203.0.113.1",
              "dns": ["198.51.100.53", "198.51.100.54"]}


def factory_settings():
    return {
        "wan": {"proto": "dhcp", "ipaddr": "", "netmask": "", "gateway": "", "dns": "",
                "username": "", "password": ""},
        "macaddr": "02:00:00:00:08:01",
        "lan": {"ipaddr": HOST, "netmask": "255.0.0.0", "macaddr": "02:00:00:00:08:00"},
        "wifi": [
            {"device": "radio0", "wdev": "ath0", "frequency": 2.437, "enabled": True,
             "ssid": "Home-2G", "encryption": "psk2", "key": "welcome-home"},
            {"device": "radio1", "wdev": "ath1", "frequency": 5.18, "enabled": True,
             "ssid": "Home-5G", "encryption": "psk2", "key": "welcome-home"},
        ],
        "zonename": "UTC",
        "timezone": "UTC0",
        # seconds between the clock set with system.set_date and this machine's clock
        "clock_offset": 0.0,
    }


def load_timezones():
    """{"Region/City": POSIX TZ string} for the zones of the system's tz database, and "UTC" (as LuCI lists them)."""
    zones = {"UTC": "UTC0"}
    tab = os.path.join(ZONEINFO_DIR, "zone1970.tab")
    if not os.path.exists(tab):
        tab = os.path.join(ZONEINFO_DIR, "zone.tab")
    with open(tab, encoding="utf-8") as f:
        for line in f:
            fields = line.rstrip("\n").split("\t")
            if line.startswith("#") or len(fields) < 3 or "/" not in fields[2]:
                continue
            name = fields[2]
            with open(os.path.join(ZONEINFO_DIR, name), "rb") as zf:
                data = zf.read()
            # TZif version 2 and later end with "\n<POSIX TZ string>\n"
            if data.startswith(b"TZif") and data.endswith(b"\n"):
                code = data[data.rindex(b"\n", 0, len(data) - 1) + 1:-1].decode("ascii", "replace")
                if code:
                    zones[name] = code
    return zones


TIMEZONES = load_timezones()
lock = threading.Lock()
settings = factory_settings()


class RpcError(Exception):
    """A call the gateway refuses; the message goes back in result.result."""


def wan_status(s):
    """(addr, netmask, router, dns list) of the WAN interface when it is up, else None."""
    wan = s["wan"]
    if os.path.exists(WAN_UNPLUGGED):
        return None
    if wan["proto"] == "static":
        return wan["ipaddr"], wan["netmask"], wan["gateway"], [wan["dns"]] if wan["dns"] else []
    if wan["proto"] == "pppoe":
        # the peer grants the session only to a login with a password
        if wan["username"] and wan["password"]:
            return PPPOE_PEER["addr"], PPPOE_PEER["netmask"], PPPOE_PEER["router"], list(PPPOE_PEER["dns"])
        return None
    return UPSTREAM_DHCP["addr"], UPSTREAM_DHCP["netmask"], UPSTREAM_DHCP["router"], list(UPSTREAM_DHCP["dns"])


def ipv4(value, what):
    try:
        return ipaddress.IPv4Address(value)
    except (ipaddress.AddressValueError, TypeError):
        raise RpcError("Invalid %s: %s" % (what, value))


def strings(params, count, method):
    if len(params) != count or not all(isinstance(p, str) for p in params):
        raise RpcError("%s takes %d strings" % (method, count))
    return params


def size_text(n):
    for unit in ("B", "KB", "MB", "GB"):
        if n < 1024:
            return "%.1f %s" % (n, unit)
        n /= 1024.0
    return "%.1f TB" % n


def clock(s):
    return datetime.datetime.now(zoneinfo.ZoneInfo(s["zonename"])) + datetime.timedelta(seconds=s["clock_offset"])


# ---- /network ----

def network_interfaces(s, params):
    wan = wan_status(s)
    lan = s["lan"]
    return [
        {"id": "lan", "proto": "static", "link": "up", "macaddr": lan["macaddr"],
         "ipaddrs": [{"addr": lan["ipaddr"], "netmask": lan["netmask"]}], "dnsaddrs": []},
        {"id": "wan", "proto": s["wan"]["proto"], "link": "up" if wan else "down", "macaddr": s["macaddr"],
         "ipaddrs": [{"addr": wan[0], "netmask": wan[1]}] if wan else [],
         "dnsaddrs": wan[3] if wan else []},
    ]


def default_gateway(s, params):
    wan = wan_status(s)
    if not wan:
        raise RpcError("No default gateway: the WAN connection is down")
    return {"gateway": wan[2]}


def wifi_status(s, params):
    radios = []
    for r in s["wifi"]:
        entry = {"device": r["device"], "ssid": r["ssid"], "key": r["key"], "encryption": r["encryption"]}
        # a radio that is off has no wireless device and no channel
        if r["enabled"]:
            entry["wdev"] = r["wdev"]
            entry["frequency"] = r["frequency"]
        else:
            entry["wdev"] = ""
        radios.append(entry)
    return radios


def wifi_enable(s, params):
    for r in s["wifi"]:
        r["enabled"] = True
    return wifi_status(s, params)


def wifi_disable(s, params):
    for r in s["wifi"]:
        r["enabled"] = False
    return wifi_status(s, params)


def wifi_set(s, params):
    """params [enabled, "none"|"psk"|"psk2", ssid, key]: sets every radio."""
    if len(params) != 4 or not isinstance(params[0], bool) or not all(isinstance(p, str) for p in params[1:]):
        raise RpcError("wifi.set takes [enabled, encryption, ssid, key]")
    enabled, encryption, ssid, key = params
    if encryption not in ("none", "psk", "psk2"):
        raise RpcError("Unknown security: %s" % encryption)
    if not 1 <= len(ssid.encode("utf-8")) <= 32:
        raise RpcError("The network name must have 1 to 32 characters")
    if encryption == "none":
        key = ""
    elif not (8 <= len(key) <= 63 and all(" " <= c <= "~" for c in key)):
        raise RpcError("The password must have 8 to 63 characters")
    for r in s["wifi"]:
        r.update(enabled=enabled, encryption=encryption, ssid=ssid, key=key)
    return wifi_status(s, params)


def wan_set(s, params):
    """params ["dhcp"] | ["static", ip, netmask, router, dns] | ["pppoe", login, password]."""
    proto = params[0] if params else None
    wan = s["wan"]
    if proto == "dhcp":
        strings(params, 1, "wan.set dhcp")
        wan.update(proto="dhcp")
    elif proto == "static":
        _, ip, mask, router, dns = strings(params, 5, "wan.set static")
        try:
            net = ipaddress.IPv4Network("%s/%s" % (ipv4(ip, "IP address"), ipv4(mask, "subnet mask")), strict=False)
        except ValueError:
            raise RpcError("Invalid subnet mask: %s" % mask)
        if net.prefixlen < 31 and ipv4(ip, "IP address") in (net.network_address, net.broadcast_address):
            raise RpcError("%s is not a host address in %s" % (ip, net))
        if ipv4(router, "router") not in net or ipv4(router, "router") == ipv4(ip, "IP address"):
            raise RpcError("The router %s is not another host in %s" % (router, net))
        ipv4(dns, "DNS server")
        wan.update(proto="static", ipaddr=ip, netmask=mask, gateway=router, dns=dns)
    elif proto == "pppoe":
        _, login, password = strings(params, 3, "wan.set pppoe")
        wan.update(proto="pppoe", username=login, password=password)
    else:
        raise RpcError("Unknown connection type: %s" % proto)
    return network_interfaces(s, params)


# ---- /system ----

def hdd_space(s, params):
    # the gateway's disk is the one that holds the files it serves
    usage = shutil.disk_usage(FILES_DIR)
    return "%s free of %s" % (size_text(usage.free), size_text(usage.total))


def timezones(s, params):
    return TIMEZONES


def set_timezone(s, params):
    code = strings(params, 1, "system.set_timezone")[0]
    names = [name for name, c in TIMEZONES.items() if c == code]
    if not names:
        raise RpcError("Unknown time zone: %s" % code)
    s["zonename"], s["timezone"] = names[0], code
    return code


def get_date(s, params):
    return clock(s).strftime("%Y-%m-%d %H:%M")


def set_date(s, params):
    year, month, day, hour, minute = strings(params, 5, "system.set_date")
    zone = zoneinfo.ZoneInfo(s["zonename"])
    try:
        wanted = datetime.datetime(int(year), int(month), int(day), int(hour), int(minute), tzinfo=zone)
    except ValueError:
        raise RpcError("Invalid date: %s-%s-%s %s:%s" % (year, month, day, hour, minute))
    s["clock_offset"] = (wanted - datetime.datetime.now(zone)).total_seconds()
    return get_date(s, params)


def restore_factory(s, params):
    s.clear()
    s.update(factory_settings())
    return "Factory settings restored"


# ---- /info ----

def info_version(s, params):
    return FIRMWARE_VERSION


METHODS = {
    "network": {"network.interfaces": network_interfaces, "default_gateway": default_gateway,
                "wifi.status": wifi_status, "wifi.enable": wifi_enable, "wifi.disable": wifi_disable,
                "wifi.set": wifi_set, "wan.set": wan_set},
    "system": {"system.hdd_space": hdd_space, "system.timezones": timezones,
               "system.set_timezone": set_timezone, "system.get_date": get_date,
               "system.set_date": set_date, "system.restore_factory": restore_factory},
    "info": {"info.version": info_version},
}


def call(group, request):
    """Runs one JSON-RPC request on the kept settings; returns the reply object."""
    method = request.get("method")
    params = request.get("params", [])
    reply = {"jsonrpc": "2.0", "id": request.get("id")}
    handler = METHODS[group].get(method)
    if handler is None:
        reply["result"] = {"status": "ERROR", "result": "Unknown method: %s" % method}
        return reply
    if not isinstance(params, list):
        params = [params]
    with lock:
        # a refused call leaves the settings as they were
        work = copy.deepcopy(settings)
        try:
            payload = handler(work, params)
        except RpcError as e:
            reply["result"] = {"status": "ERROR", "result": str(e)}
            return reply
        settings.clear()
        settings.update(work)
    reply["result"] = {"status": "OK", "result": payload}
    return reply


class Handler(BaseHTTPRequestHandler):
    server_version = "gateway-standin"

    def send_body(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, code, obj):
        self.send_body(code, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

    def do_POST(self):
        group = self.path[len(RPC_PREFIX):] if self.path.startswith(RPC_PREFIX) else None
        if group not in METHODS:
            self.send_json(404, {"error": "Not found: %s" % self.path})
            return
        length = int(self.headers.get("Content-Length") or 0)
        try:
            request = json.loads(self.rfile.read(length).decode("utf-8"))
            if not isinstance(request, dict):
                raise ValueError("not an object")
        except ValueError as e:
            self.send_json(400, {"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": str(e)}})
            return
        reply = call(group, request)
        self.log_message("%s %s -> %s", request.get("method"), json.dumps(request.get("params", [])),
                         reply["result"]["status"])
        self.send_json(200, reply)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path.startswith("/files/"):
            name = os.path.basename(path[len("/files/"):])
            file = os.path.join(FILES_DIR, name)
            if name and os.path.isfile(file):
                with open(file, "rb") as f:
                    self.send_body(200, f.read(), "application/octet-stream")
                return
        elif path.startswith("/pages/") and len(path) > len("/pages/"):
            title = html.escape(path[len("/pages/"):])
            page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
                    "<body><h1>%s</h1><p>Page %s of the gateway.</p></body></html>") % (title, title, title)
            self.send_body(200, page.encode("utf-8"), "text/html; charset=utf-8")
            return
        self.send_body(404, b"Not found\n", "text/plain")


def start_actor():
    sys.path.insert(0, HERE)
    import actor
    threading.Thread(target=actor.run, args=(REDIS_PORT,), name="actor", daemon=True).start()


def main():
    os.makedirs(FILES_DIR, exist_ok=True)
    start_actor()
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer((HOST, PORT), Handler)
    server.daemon_threads = True
    print("gateway stand-in on http://%s:%d, files from %s" % (HOST, PORT, FILES_DIR), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
