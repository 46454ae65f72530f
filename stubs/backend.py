#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here (see README).

One small HTTP server on 127.0.0.1 that does the backend's work with state in memory, seeded from
seed.json:
  /rest/v1/<table>      Supabase-style REST: GET with col=eq.X, select, order=col.asc|desc, limit,
                        offset; POST adds a row (with id and created_at); PATCH changes the rows that
                        the eq terms pick.
  /api/account/delete   POST {"user_id": ...}: removes what is kept for that user id.
  /version.json         the newest version that the update check offers.
  /media/<name>         small placeholder files for videos, posters and the APK.
Usage: python3 stubs/backend.py [PORT]   (prints "listening on PORT" once ready)
"""
import json
import os
import struct
import sys
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.Lock()
with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
    seed = json.load(f)
tables = seed["tables"]
version = seed["version"]
clock = datetime(2026, 1, 1, tzinfo=timezone.utc)


def next_id(rows):
    return max((int(r["id"]) for r in rows if str(r.get("id", "")).isdigit()), default=0) + 1


def now():
    global clock
    clock += timedelta(seconds=1)
    return clock.isoformat()


def media(name):
    """Placeholder bytes, the same for the same name on every request; a .png is a solid poster."""
    if name.endswith(".png"):
        shade = zlib.crc32(name.encode()) & 0x3F
        rows = (b"\x00" + bytes((20 + shade, 60 + shade, 50 + shade)) * 90) * 160
        header = struct.pack(">IIBBBBB", 90, 160, 8, 2, 0, 0, 0)
        return b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", header) + png_chunk(b"IDAT", zlib.compress(rows)) + png_chunk(b"IEND", b"")
    line = f"Lannovex placeholder media {name}\n".encode()
    return line * 64


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def select_rows(rows, query):
    eq = {k: v[3:] for k, v in query if v.startswith("eq.")}
    picked = [r for r in rows if all(str(r.get(k)) == v for k, v in eq.items())]
    params = dict(query)
    for term in reversed(params.get("order", "").split(",")):
        if term:
            col, _, direction = term.partition(".")
            picked.sort(key=lambda r: (r.get(col) is None, sort_key(r.get(col))), reverse=direction == "desc")
    offset = int(params.get("offset", 0))
    limit = int(params["limit"]) if "limit" in params else None
    picked = picked[offset:offset + limit if limit is not None else None]
    columns = params.get("select", "*")
    if columns != "*":
        names = columns.split(",")
        picked = [{c: r.get(c) for c in names} for r in picked]
    return picked


def sort_key(value):
    return (0, value, "") if isinstance(value, (int, float)) else (1, 0, str(value))


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return f"http://{self.headers.get('Host', '127.0.0.1')}"

    def send(self, code, body=b"", kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).replace("{base}", self.base()).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def table(self, path):
        name = path[len("/rest/v1/"):]
        return tables.setdefault(name, []) if path.startswith("/rest/v1/") and name else None

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qsl(url.query)
        with lock:
            rows = self.table(url.path)
            if rows is not None:
                return self.send(200, select_rows(rows, query))
            if url.path == "/version.json":
                return self.send(200, version)
        if url.path.startswith("/media/"):
            name = url.path[len("/media/"):]
            if name in seed["media"]:
                kind = {"mp4": "video/mp4", "png": "image/png"}.get(name.rsplit(".", 1)[-1], "application/octet-stream")
                return self.send(200, media(name), kind)
        self.send(404, {"message": "not found"})

    do_HEAD = do_GET

    def do_POST(self):
        url = urlsplit(self.path)
        data = self.body()
        with lock:
            rows = self.table(url.path)
            if rows is not None:
                added = [dict(r) for r in (data if isinstance(data, list) else [data])]
                for row in added:
                    row.setdefault("id", next_id(rows))
                    row.setdefault("created_at", now())
                    rows.append(row)
                return self.send(201, added)
            if url.path == "/api/account/delete":
                user = data.get("user_id")
                if not user:
                    return self.send(400, {"message": "user_id is required"})
                removed = 0
                for rows in tables.values():
                    kept = [r for r in rows if user not in (r.get("reporter_id"), r.get("user_id"))]
                    removed += len(rows) - len(kept)
                    rows[:] = kept
                return self.send(200, {"deleted": True, "user_id": user, "rows_removed": removed})
        self.send(404, {"message": "not found"})

    def do_PATCH(self):
        url = urlsplit(self.path)
        changes = self.body()
        with lock:
            rows = self.table(url.path)
            if rows is None:
                return self.send(404, {"message": "not found"})
            picked = select_rows(rows, [(k, v) for k, v in parse_qsl(url.query) if v.startswith("eq.")])
            for row in rows:
                if row in picked:
                    row.update(changes)
            self.send(200, picked)

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8787), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()
