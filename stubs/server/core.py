"""Core of the stand-in for the app's server (see strata_stub.py): state, routing, auth, replies.

A route module registers its handlers with @route(method, path). A handler gets a Call and
returns a dict (sent as JSON, with status "success" unless it sets one), a Reply or a FileReply,
or raises ApiError for the error envelope the app reads. Handlers run under STORE.lock, so they
read and change STORE.state freely; it is written to DIR/state.json after each request.
"""
import hashlib
import json
import os
import secrets
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, quote, unquote, urlsplit

PREFIX = "/api"  # the path of the app's default base URL, https://strata.example/api
ROUTES = {}      # (method, path) -> (handler, auth, key); a path ending in "*" matches a prefix
CAPABILITIES = set()  # what backup/policy.runic advertises; each module adds what it serves
USAGE_HOOKS = []  # functions(username) -> (bytes, [device usage rows]) for storage/usage.runic
STORE = None
OPTS = None


def route(method, path, auth=True, key=True):
    """auth: needs a bearer token; key: also needs the account key (see Store.unlocked)."""
    def register(fn):
        ROUTES[(method, path)] = (fn, auth, key)
        return fn
    return register


class ApiError(Exception):
    def __init__(self, http, code, message, **extra):
        super().__init__(message)
        self.http, self.code, self.message, self.extra = http, code, message, extra

    def reply(self):
        body = {"status": "error", "code": self.code, "message": self.message, "mfa_required": False}
        body.update(self.extra)
        return Reply(self.http, body)


class Reply:
    def __init__(self, http, body, content_type="application/json; charset=utf-8"):
        if isinstance(body, dict):
            body = json.dumps(body).encode()
        self.http, self.body, self.content_type = http, body, content_type


class FileReply:
    """Streams an open file with its Content-Length."""
    def __init__(self, path, content_type="application/octet-stream"):
        self.fp = open(path, "rb")
        self.size = os.fstat(self.fp.fileno()).st_size
        self.name = os.path.basename(path)
        self.content_type = content_type


def now():
    return time.time()


def iso(t):
    return None if t is None else time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def new_id(prefix):
    return prefix + secrets.token_hex(8)


def hash_secret(secret, salt=None):
    salt = salt or secrets.token_hex(8)
    return {"salt": salt, "hash": hashlib.sha256((salt + secret).encode()).hexdigest()}


def secret_ok(stored, secret):
    return stored is not None and secrets.compare_digest(hash_secret(secret, stored["salt"])["hash"], stored["hash"])


class Store:
    """All state: DIR/state.json (accounts, sessions, indexes) and the files under DIR/users/."""

    def __init__(self, data_dir):
        self.dir = os.path.abspath(data_dir)
        os.makedirs(self.dir, exist_ok=True)
        self.file = os.path.join(self.dir, "state.json")
        self.lock = threading.RLock()
        self.changed = threading.Condition(self.lock)  # notified after every change (long polls)
        self.dirty = False
        # Account keys are unlocked by a password sign-in and held in memory only: after a
        # restart, tokens still work but me.runic says key_available=false and other routes
        # answer 401 key_missing until the user signs in again.
        self.unlocked = set()
        if os.path.exists(self.file):
            with open(self.file, encoding="utf-8") as f:
                self.state = json.load(f)
        else:
            self.state = {"users": {}, "sessions": {}}

    def users(self):
        return self.state["users"]

    def user(self, name):
        return self.state["users"][name]

    def user_dir(self, name, *parts):
        return os.path.join(self.dir, "users", name, *parts)

    def touch(self):
        self.dirty = True

    def save(self):
        tmp = self.file + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state, f)
        os.replace(tmp, self.file)
        self.dirty = False
        self.changed.notify_all()


class Call:
    """One request as a handler sees it."""

    def __init__(self, handler, method, path, query, body):
        self.handler, self.method, self.path, self.query, self.body = handler, method, path, query, body
        self.rest = ""         # what a prefix route matched after its prefix
        self.user = None       # the signed-in username
        self.session = None

    def q(self, name, default=None):
        return self.query.get(name, default)

    def header(self, name):
        return self.handler.headers.get(name)

    def json(self):
        if not self.body:
            return {}
        try:
            value = json.loads(self.body)
        except ValueError:
            raise ApiError(400, "bad_json", "The request body is not JSON")
        if not isinstance(value, dict):
            raise ApiError(400, "bad_json", "The request body is not a JSON object")
        return value

    def device(self):
        """Who made a change, as events and trash rows report it."""
        s = self.session or {}
        return {"device_id": s.get("device_id"), "device_name": s.get("device_label"), "client_id": s.get("id")}


def authenticate(call, need_key):
    header = call.header("Authorization") or ""
    token = header[7:].strip() if header.lower().startswith("bearer ") else ""
    session = next((s for s in STORE.state["sessions"].values()
                    if token and (s["access"] == token or token in s.get("earlier", {}))), None)
    if session is None:
        raise ApiError(401, "unauthorized", "Sign in again")
    if session.get("earlier", {}).get(token, session["access_expires"]) < now():
        raise ApiError(401, "session_expired", "Your session expired")
    call.user, call.session = session["user"], session
    if need_key and call.user not in STORE.unlocked:
        raise ApiError(401, "key_missing", "The account key is not loaded; sign in again")


def find_route(method, path):
    found = ROUTES.get((method, path))
    if found:
        return found, ""
    for (m, p), value in ROUTES.items():
        if m == method and p.endswith("*") and path.startswith(p[:-1]):
            return value, path[len(p) - 1:]
    return None, ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "strata-stub"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def log_message(self, fmt, *args):
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = unquote(url.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        body = self.read_body()
        rel = path[len(PREFIX) + 1:] if path.startswith(PREFIX + "/") else path
        found, rest = find_route(method, rel)
        try:
            if not found:
                # Not "not_found": the app reads a 404 with another code as "route absent".
                raise ApiError(404, "no_route", "No route %s %s" % (method, path))
            fn, auth, key = found
            call = Call(self, method, rel, query, body)
            call.rest = rest
            with STORE.lock:
                try:
                    if auth:
                        authenticate(call, key)
                    reply = fn(call)
                finally:
                    if STORE.dirty or method != "GET":
                        STORE.save()
        except ApiError as e:
            reply = e.reply()
        except Exception as e:  # a fault in the stand-in itself
            traceback.print_exc()
            reply = ApiError(500, "server_error", "Stub server fault: %s" % e).reply()
        self.send(reply)

    def send(self, reply):
        if isinstance(reply, dict):
            reply = Reply(200, dict({"status": "success"}, **reply))
        if isinstance(reply, FileReply):
            with reply.fp:
                self.send_response(200)
                self.send_header("Content-Type", reply.content_type)
                self.send_header("Content-Length", str(reply.size))
                self.send_header("Content-Disposition", "attachment; filename*=UTF-8''" + quote(reply.name))
                self.end_headers()
                while True:
                    chunk = reply.fp.read(65536)
                    if not chunk:
                        break
                    self.wfile.write(chunk)
            return
        self.send_response(reply.http)
        self.send_header("Content-Type", reply.content_type)
        self.send_header("Content-Length", str(len(reply.body)))
        self.end_headers()
        self.wfile.write(reply.body)
