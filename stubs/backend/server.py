#!/usr/bin/env python3
# Stand-in for the app's backend (AppSettings.DEFAULT_SERVER_URL), which can't be had here: only
# the endpoints net/RemoteSync.kt calls, on Python's standard library. Parser rules are the *.json
# files in --rules (stamp: file time in ms); device tokens and offers are kept in --data; sign-in
# codes and sessions live in memory. As a billing stand-in it answers unpaid (premium false); as a
# licence-server stand-in it always refuses.
import argparse, json, os, secrets, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

args = None
lock = threading.Lock()
codes, sessions = {}, {}  # identifier -> one-time code, token -> identifier


def rules_since(since):
    rules, latest = [], 0
    for name in sorted(os.listdir(args.rules)):
        path = os.path.join(args.rules, name)
        if not name.endswith(".json"):
            continue
        stamp = int(os.path.getmtime(path) * 1000)
        latest = max(latest, stamp)
        if stamp > since:
            try:
                with open(path, encoding="utf-8") as f:
                    rules.append(json.load(f))
            except ValueError:
                pass  # a broken file is not served
    return {"rules": rules, "latest": latest}


def keep_device(device_id, token):
    path = os.path.join(args.data, "devices.json")
    with lock:
        devices = {}
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                devices = json.load(f)
        devices[device_id] = token
        with open(path, "w", encoding="utf-8") as f:
            json.dump(devices, f, indent=1)


def keep_offers(device_id, offers):
    with lock, open(os.path.join(args.data, "offers.jsonl"), "a", encoding="utf-8") as f:
        for o in offers:
            f.write(json.dumps({"deviceId": device_id, **o}) + "\n")


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        auth = self.headers.get("Authorization", "")
        return sessions.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/parsers":
            try:
                since = int(parse_qs(url.query).get("since", ["0"])[0])
            except ValueError:
                return self.answer(400, {"error": "bad since"})
            return self.answer(200, rules_since(since))
        if url.path == "/version":
            return self.answer(200, {"versionCode": args.version_code, "apkUrl": args.apk_url})
        if url.path == "/entitlements":
            who = self.session()
            if who is None:
                return self.answer(401, {"error": "not signed in"})
            return self.answer(200, {"identifier": who, "plan": "free", "premium": False, "expiresAt": None})
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "bad json"})
        path = urlsplit(self.path).path
        if path == "/devices/register" and body.get("deviceId") and body.get("fcmToken"):
            keep_device(body["deviceId"], body["fcmToken"])
            return self.answer(200, {"ok": True})
        if path == "/events/batch" and body.get("deviceId") and isinstance(body.get("offers"), list):
            keep_offers(body["deviceId"], body["offers"])
            return self.answer(200, {"received": len(body["offers"])})
        if path == "/auth/register" and body.get("identifier"):
            code = "%06d" % secrets.randbelow(10**6)
            with lock:
                codes[body["identifier"]] = code
            return self.answer(200, {"ok": True, "devCode": code})
        if path == "/auth/login" and body.get("identifier"):
            with lock:
                ok = body.get("code") and codes.get(body["identifier"]) == body.get("code")
                if ok:
                    del codes[body["identifier"]]  # one-time
                    token = secrets.token_hex(16)
                    sessions[token] = body["identifier"]
            return self.answer(200, {"token": token}) if ok else self.answer(401, {"error": "wrong code"})
        if path == "/license/activate":
            return self.answer(403, {"error": "licence refused"})
        known = path in ("/devices/register", "/events/batch", "/auth/register", "/auth/login")
        self.answer(400 if known else 404, {"error": "bad request" if known else "not found"})


def main():
    global args
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--rules", default=os.path.join(os.path.dirname(__file__), "rules"))
    p.add_argument("--data", default=os.path.join(tempfile.gettempdir(), "copilot-backend"))
    p.add_argument("--version-code", type=int, default=12)
    p.add_argument("--apk-url", default="")
    args = p.parse_args()
    os.makedirs(args.data, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("backend stand-in on http://127.0.0.1:%d (rules %s, data %s)" % (server.server_port, args.rules, args.data))
    server.serve_forever()


if __name__ == "__main__":
    main()
