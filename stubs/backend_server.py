#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here (api.app.example, carousel.example,
updates.example). A small working replacement written from the app's callers:

- HTTPS on 127.0.0.1:443 for api.app.example, carousel.example and updates.example (certificate
  from start.sh); stubs/hosts points the names here.
- The licence endpoints always refuse: never a signed snapshot.
- Announcements, the release and the carousel come from the files in stubs/data and
  stubs/carousel; log uploads and feedback are checked (timestamp, HMAC signature, rate) and kept
  in stubs/run/received.
- The update apk and the language pack apk are built with aapt into stubs/run at start.
"""
import hashlib
import hmac
import json
import os
import re
import ssl
import subprocess
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
DATA = os.path.join(HERE, "data")
CAROUSEL = os.path.join(HERE, "carousel")
RECEIVED = os.path.join(RUN, "received")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SEED = b"YOUR_API_SEED"  # Constants.API_SEED
MAX_SKEW_SECONDS = 300
MIN_INTERVAL_SECONDS = 10
_last_post = {}
_lock = threading.Lock()


def md5_of(path):
    with open(path, "rb") as f:
        return hashlib.md5(f.read()).hexdigest()


def aapt_package(manifest_text, res_dir, out, public_xml=None):
    work = out + ".d"
    os.makedirs(work, exist_ok=True)
    manifest = os.path.join(work, "AndroidManifest.xml")
    with open(manifest, "w", encoding="utf-8") as f:
        f.write(manifest_text)
    cmd = ["aapt", "package", "-f", "-M", manifest, "-I", FRAMEWORK, "-F", out]
    if res_dir:
        cmd += ["-S", res_dir]
    if public_xml:
        pinned = os.path.join(work, "res", "values")
        os.makedirs(pinned, exist_ok=True)
        with open(os.path.join(pinned, "public.xml"), "w", encoding="utf-8") as f:
            f.write(public_xml)
        cmd += ["--auto-add-overlay", "-S", os.path.join(work, "res")]
    subprocess.run(cmd, check=True, capture_output=True)


def build_apks():
    """The release apk (versionCode from release.json) and the language pack, whose strings keep
    the app's ids (from the committed R.java, to which the build pins them) so they overlay the
    app's own."""
    release = json.load(open(os.path.join(DATA, "release.json"), encoding="utf-8"))
    aapt_package(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
        'package="com.example.shakeflashlight" android:versionCode="%d" android:versionName="%s"/>'
        % (release["version_code"], release["version_name"]),
        None, os.path.join(RUN, release["apk_file"]))
    names = re.findall(r'<string name="([^"]+)"', open(
        os.path.join(HERE, "langpack/res/values-ja/strings.xml"), encoding="utf-8").read())
    rjava = open(os.path.join(HERE, "..", "src/main/java/com/example/shakeflashlight/R.java"),
                 encoding="utf-8").read()
    strings = rjava[rjava.index("class string {"):]
    ids = {n: "0x%08x" % int(v) for n, v in
           re.findall(r"int (\w+) = (\d+);", strings[:strings.index("}")])}
    public = "<resources>%s</resources>" % "".join(
        '<public type="string" name="%s" id="%s"/>' % (n, ids[n]) for n in names if n in ids)
    aapt_package('<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                 'package="com.example.shakeflashlight"/>',
                 os.path.join(HERE, "langpack/res"), os.path.join(RUN, "langpack-ja.apk"), public)


def newest_announcement():
    items = json.load(open(os.path.join(DATA, "announcements.json"), encoding="utf-8"))
    if not items:
        return None
    return max(items, key=lambda a: (a.get("updated_at", ""), a.get("id", 0)))


def carousel_listing():
    names = sorted(n for n in os.listdir(CAROUSEL) if n.lower().endswith((".png", ".jpg", ".jpeg")))
    links = json.load(open(os.path.join(CAROUSEL, "links.json"), encoding="utf-8"))
    digest = hashlib.sha1()
    for n in names:
        digest.update(n.encode())
        digest.update(md5_of(os.path.join(CAROUSEL, n)).encode())
    images = [{"url": "https://carousel.example/images/" + n, "link_url": links.get(n, "")} for n in names]
    return {"success": True, "version": digest.hexdigest()[:12], "images": images}


def check_update(version_code):
    release = json.load(open(os.path.join(DATA, "release.json"), encoding="utf-8"))
    apk = os.path.join(RUN, release["apk_file"])
    latest = {
        "version_code": release["version_code"],
        "version_name": release["version_name"],
        "release_notes": release["release_notes"],
        "apk_url": "https://api.app.example/downloads/" + release["apk_file"],
        "apk_size": os.path.getsize(apk),
        "apk_md5": md5_of(apk),
        "force_update": release.get("force_update", 0),
        "created_at": release.get("created_at", ""),
    }
    return {"has_update": release["version_code"] > version_code, "current_version_code": version_code,
            "latest_version": latest}


def langpack_manifest():
    apk = os.path.join(RUN, "langpack-ja.apk")
    return {"version": 2, "app_version_code": 1,
            "packs": [{"lang": "ja", "file": "langpack-ja.apk", "md5": md5_of(apk),
                       "size_bytes": os.path.getsize(apk)}]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print("%s %s" % (self.headers.get("Host"), fmt % args), flush=True)

    def answer(self, status, obj=None, body=None, content_type="application/json; charset=utf-8"):
        data = body if body is not None else json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve_file(self, folder, name):
        path = os.path.join(folder, os.path.basename(name))
        if not name or not os.path.isfile(path):
            return self.answer(404, {"success": False, "error": "not_found"})
        with open(path, "rb") as f:
            self.answer(200, body=f.read(), content_type="application/octet-stream")

    def signature_error(self, body):
        """The error code for a request whose timestamp or signature is wrong, else None."""
        try:
            ts = int(self.headers.get("X-Timestamp", ""))
        except ValueError:
            return "timestamp_out_of_range"
        if abs(time.time() - ts) > MAX_SKEW_SECONDS:
            return "timestamp_out_of_range"
        expected = hmac.new(SEED, str(ts).encode() + body, hashlib.sha256).hexdigest()
        if not hmac.compare_digest(expected, self.headers.get("X-Signature", "")):
            return "invalid_signature"
        return None

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlparse(self.path)
        path = url.path
        if host == "updates.example":
            if path == "/langpacks/manifest.json":
                return self.answer(200, langpack_manifest())
            if path.startswith("/langpacks/"):
                return self.serve_file(RUN, path[len("/langpacks/"):])
        elif host == "carousel.example":
            if path == "/api/get_carousel_images.php":
                return self.answer(200, carousel_listing())
            if path.startswith("/images/"):
                return self.serve_file(CAROUSEL, path[len("/images/"):])
        else:
            error = self.signature_error(b"") if path.startswith("/api/") else None
            if error:
                return self.answer(401, {"success": False, "error": error})
            if path == "/api/get_announcement.php":
                return self.answer(200, {"success": True, "announcement": newest_announcement()})
            if path == "/api/check_update.php":
                code = int(parse_qs(url.query).get("version_code", ["0"])[0])
                return self.answer(200, check_update(code))
            if path.startswith("/downloads/"):
                return self.serve_file(RUN, path[len("/downloads/"):])
        self.answer(404, {"success": False, "error": "not_found"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = urlparse(self.path).path
        if path in ("/api/license_init.php", "/api/license_check.php", "/api/license_activate.php"):
            # The licence server stand-in always refuses.
            return self.answer(403, {"success": False, "error": "invalid_key", "code": 404,
                                     "message": "licence stand-in: refused"})
        if path not in ("/api/upload_log.php", "/api/submit_feedback.php"):
            return self.answer(404, {"success": False, "error": "not_found"})
        error = self.signature_error(body)
        if error:
            return self.answer(401, {"success": False, "error": error})
        try:
            payload = json.loads(body)
        except ValueError:
            return self.answer(400, {"success": False, "error": "invalid_json"})
        key = (path, payload.get("device_id", ""))
        with _lock:
            now = time.time()
            if now - _last_post.get(key, 0) < MIN_INTERVAL_SECONDS:
                return self.answer(429, {"success": False, "error": "request_too_frequent"})
            _last_post[key] = now
            os.makedirs(RECEIVED, exist_ok=True)
            name = os.path.basename(path).replace(".php", ".jsonl")
            with open(os.path.join(RECEIVED, name), "a", encoding="utf-8") as f:
                f.write(json.dumps(payload, ensure_ascii=False) + "\n")
        self.answer(200, {"success": True})


def main():
    os.makedirs(RUN, exist_ok=True)
    build_apks()
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    https.socket = context.wrap_socket(https.socket, server_side=True)
    print("backend stand-in on 127.0.0.1:443", flush=True)
    https.serve_forever()


if __name__ == "__main__":
    main()
