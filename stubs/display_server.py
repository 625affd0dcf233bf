#!/usr/bin/env python3
"""Stand-in for the display-management server this app talks to; not the real server.

Written from the app's own client code (ApiClient.kt and the data classes it parses).
Start:  python3 stubs/display_server.py --port 8080      (listens on 127.0.0.1 only)
Point the app at it with the server URL http://127.0.0.1:8080 (no trailing slash).

Every reply is built from stubs/state.json, which is read again on each request, so an
edit takes effect at once. Replies are JSON {code, msg, data, total}; code 0 is success.

  POST /api/devices/activate                 {activation_code} -> {device_id, device_code, device_name}
  POST /api/devices/heartbeat                {device_code, ...} -> that device's block of the state,
                                             file_hash = MD5 of the file in stubs/media/,
                                             queued commands handed over once in pending_commands
  POST /api/devices/<device_code>/commands   body = command text (next, volume:30, screenshot, ...)
  POST /api/devices/report_status?device_code=...   body appended to stubs/status.log
  POST /api/device/crash-report              body appended to stubs/crash.log
  POST /api/devices/screenshot/<device_code>/upload  multipart field "screenshot" -> stubs/uploads/
  GET  /api/config/public                    the state's "config_public" object
  GET  /<name> or /media/<name>              the file stubs/media/<name> (Range requests supported)
"""
import argparse
import email.parser
import email.policy
import hashlib
import json
import mimetypes
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STATE_FILE = os.path.join(HERE, "state.json")
MEDIA_DIR = os.path.join(HERE, "media")
UPLOAD_DIR = os.path.join(HERE, "uploads")

lock = threading.Lock()
queued = {}  # device_code -> list of pending commands, kept in memory until handed over


def load_state():
    with open(STATE_FILE, encoding="utf-8") as f:
        return json.load(f)


def find_device(state, key, value):
    return next((d for d in state.get("devices", []) if value and d.get(key) == value), None)


def media_path(url):
    """The file in the media folder that a relative URL such as /media/red.png points at."""
    if not url or url.startswith("http"):
        return None
    name = unquote(urlsplit(url).path).lstrip("/")
    if name.startswith("media/"):
        name = name[len("media/"):]
    path = os.path.realpath(os.path.join(MEDIA_DIR, name))
    if not path.startswith(os.path.realpath(MEDIA_DIR) + os.sep) or not os.path.isfile(path):
        return None
    return path


def md5_of(path):
    digest = hashlib.md5()
    with open(path, "rb") as f:
        for block in iter(lambda: f.read(8192), b""):
            digest.update(block)
    return digest.hexdigest()


def append_log(name, text):
    stamp = time.strftime("%Y-%m-%d %H:%M:%S")
    with lock, open(os.path.join(HERE, name), "a", encoding="utf-8") as f:
        f.write(f"[{stamp}] {text}\n")


def reply(code=0, msg="ok", data=None, total=None):
    return {"code": code, "msg": msg, "data": data, "total": total}


def activate(state, body, query, handler):
    code = str(body.get("activation_code") or "").strip()
    if not code:
        return reply(400, "activation_code is missing")
    device = find_device(state, "activation_code", code)
    if device is None:
        return reply(404, f"activation code {code} is not assigned to any device")
    return reply(data={k: device.get(k) for k in ("device_id", "device_code", "device_name")})


def heartbeat(state, body, query, handler):
    device = find_device(state, "device_code", body.get("device_code"))
    if device is None:
        return reply(404, f"unknown device_code {body.get('device_code')!r}; activate first")
    tasks = []
    for task in device.get("tasks", []):
        task = dict(task, device_id=device.get("device_id"))
        path = media_path(task.get("image_url"))
        if path:
            task["file_hash"] = md5_of(path)
        tasks.append(task)
    with lock:
        commands = queued.pop(device["device_code"], [])
    data = {"tasks": tasks, "server_time": int(time.time() * 1000), "pending_commands": commands}
    for key in ("device_config", "display_mode", "retail_display", "meeting_display",
                "queue_display", "brand_sidebar"):
        data[key] = device.get(key)
    return reply(data=data, total=len(tasks))


def queue_command(state, raw, device_code, handler):
    device = find_device(state, "device_code", device_code)
    command = raw.decode("utf-8", "replace").strip()
    if device is None:
        return reply(404, f"unknown device_code {device_code!r}")
    if not command:
        return reply(400, "empty command")
    item = {"command": command, "created_at": time.strftime("%Y-%m-%d %H:%M:%S"),
            "source_ip": handler.client_address[0]}
    with lock:
        queued.setdefault(device_code, []).append(item)
        waiting = len(queued[device_code])
    return reply(data=item, total=waiting)


def upload_screenshot(state, raw, device_code, handler):
    if find_device(state, "device_code", device_code) is None:
        return reply(404, f"unknown device_code {device_code!r}")
    head = f"Content-Type: {handler.headers.get('Content-Type', '')}\r\n\r\n".encode()
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + raw)
    if not message.is_multipart():
        return reply(400, "expected multipart/form-data")
    for part in message.iter_parts():
        if part.get_param("name", header="content-disposition") == "screenshot":
            name = os.path.basename(part.get_filename() or "screenshot.png")
            os.makedirs(UPLOAD_DIR, exist_ok=True)
            saved = f"{device_code}_{time.strftime('%Y%m%d-%H%M%S')}_{name}"
            data = part.get_payload(decode=True) or b""
            with open(os.path.join(UPLOAD_DIR, saved), "wb") as f:
                f.write(data)
            return reply(data={"file": "uploads/" + saved, "size": len(data)})
    return reply(400, "multipart field 'screenshot' is missing")


def log_body(name):
    def handle(state, raw, query, handler):
        text = raw.decode("utf-8", "replace").strip()
        append_log(name, f"{handler.path} {text}")
        return reply()
    return handle


JSON_POSTS = {"/api/devices/activate": activate, "/api/devices/heartbeat": heartbeat}
RAW_POSTS = {"/api/devices/report_status": log_body("status.log"),
             "/api/device/crash-report": log_body("crash.log")}
PATH_POSTS = [(re.compile(r"^/api/devices/screenshot/([^/]+)/upload$"), upload_screenshot),
              (re.compile(r"^/api/devices/([^/]+)/commands$"), queue_command)]


class Handler(BaseHTTPRequestHandler):
    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            state = load_state()
        except (OSError, ValueError) as e:
            return self.send_json(reply(500, f"state.json unreadable: {e}"))
        if url.path in JSON_POSTS:
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                return self.send_json(reply(400, "body is not JSON"))
            return self.send_json(JSON_POSTS[url.path](state, body, parse_qs(url.query), self))
        if url.path in RAW_POSTS:
            return self.send_json(RAW_POSTS[url.path](state, raw, parse_qs(url.query), self))
        for pattern, handle in PATH_POSTS:
            match = pattern.match(url.path)
            if match:
                return self.send_json(handle(state, raw, unquote(match.group(1)), self))
        self.send_json(reply(404, f"no such endpoint: POST {url.path}"), 404)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/api/config/public":
            try:
                return self.send_json(reply(data=load_state().get("config_public", {})))
            except (OSError, ValueError) as e:
                return self.send_json(reply(500, f"state.json unreadable: {e}"))
        path = media_path(url.path)
        if path is None:
            return self.send_json(reply(404, f"not found: {url.path}"), 404)
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        match = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        if match and size and (match.group(1) or match.group(2)):
            if match.group(1):
                start = int(match.group(1))
                end = min(int(match.group(2) or end), end)
            else:
                start = max(size - int(match.group(2)), 0)
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                return self.end_headers()
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            self.wfile.write(f.read(end - start + 1))


def main():
    parser = argparse.ArgumentParser(description="Stand-in display-management server (not the real one).")
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stand-in display server on http://127.0.0.1:{args.port} (state: {STATE_FILE})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
