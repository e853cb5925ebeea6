#!/usr/bin/env python3
"""Stand-in for the ad server, which is not to be had here (standard library only).

The ad request (GET <path>?ao=1^l=<adId>^...) is answered with <folder>/<adId>.json, 404 for an
unknown id. In the reply, "{server}" stands for this server's own address; each content item that
names a material file in "src" gets the URL at which it is served (/files/<name>), the file's size
as "length" and "md5" computed as AdUtil.md5 does (id + length + src + key, as Java prints them).
A text item has no src: its md5 covers its given length and the text "null". Material files are
served from the folder; every other GET (exposure and click logs) is answered 200 with no body.
One line is printed per request: its request line.

    python3 adserver.py [--port 8765] [--dir FOLDER]
"""
import argparse
import hashlib
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


def java_str(value):
    """A value as Java's string concatenation prints it."""
    return "null" if value is None else str(value)


def md5(mid, length, src, key):
    text = java_str(mid) + str(length) + java_str(src) + java_str(key)
    return hashlib.md5(text.encode("utf-8")).hexdigest()


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def do_GET(self):
        parts = urlsplit(self.path)
        server = "http://" + self.headers.get("Host", "127.0.0.1")
        if parts.query.startswith("ao=1"):
            params = dict(p.split("=", 1) for p in parts.query.split("^") if "=" in p)
            self.reply_ad(params.get("l", ""), server)
        elif parts.path.startswith("/files/"):
            self.send_file(os.path.join(self.folder, os.path.basename(parts.path)))
        else:
            self.send_body(200, b"", "text/plain")

    def reply_ad(self, ad_id, server):
        path = os.path.join(self.folder, os.path.basename(ad_id) + ".json")
        if not ad_id or not os.path.isfile(path):
            self.send_body(404, b"", "text/plain")
            return
        with open(path, encoding="utf-8") as f:
            reply = json.loads(f.read().replace("{server}", server))
        for item in reply.get("ad", {}).get("content", []):
            if "src" in item:
                name = item["src"]
                item["src"] = server + "/files/" + name
                item["length"] = os.path.getsize(os.path.join(self.folder, name))
            item["md5"] = md5(item.get("mid"), item.get("length", 0), item.get("src"), item.get("key"))
        self.send_body(200, json.dumps(reply).encode("utf-8"), "application/json")

    def send_file(self, path):
        if not os.path.isfile(path):
            self.send_body(404, b"", "text/plain")
            return
        with open(path, "rb") as f:
            self.send_body(200, f.read(), "application/octet-stream")

    def send_body(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_request(self, code="-", size="-"):
        print(self.requestline, flush=True)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in ad server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--dir", default=here, help="folder of <adId>.json replies and material files")
    args = parser.parse_args()
    Handler.folder = args.dir
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in ad server on http://127.0.0.1:%d/ad, replies from %s" % (args.port, args.dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
