#!/usr/bin/env python3
"""Strata stub server: a small working stand-in for the app's own server, written from the app's
calls alone (the Retrofit interfaces and raw OkHttp calls under src/main/java/.../data and the
JSON the app reads). It is not the real server. Python 3 standard library only.

    python3 stubs/server/strata_stub.py --data DIR [--port N] [--user NAME:PASSWORD[:MFA[:BACKUP,...]]]...
                                        [--users FILE] [--token-ttl SECONDS] [--quota BYTES]
                                        [--mass-threshold N] [--mass-window SECONDS] [--undo-window SECONDS]
                                        [--pim-tombstones N] [--tls CERT KEY]

It listens on 127.0.0.1 (port 0 or absent: one it picks), prints exactly one line
"listening on http://127.0.0.1:PORT" when ready and keeps all state under DIR. The app's routes
live under /api (the app's default base URL is https://strata.example/api), so the app's server
setting is http://127.0.0.1:PORT/api. Documents served from DIR when present:
DIR/client-config.json (GET /api/client/config.runic) and DIR/downloads-manifest.json
(GET /downloads/manifest.v1.json, at the origin as the app asks).

Users: --user NAME:PASSWORD[:MFA[:BACKUP,BACKUP...]], or one such line per user in --users FILE
(blank lines and lines starting with # are skipped). MFA is either a fixed code of digits or a
base32 TOTP secret (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits, one step of drift either way);
the app sends it as "token" in auth.runic. Each backup code (sent as "backup_code") works once.

Adding routes: write stubs/server/<area>.py whose handlers are decorated with
@core.route("GET", "area/thing.runic") (see core.py for Call, ApiError, Reply, FileReply and
STORE), add to core.CAPABILITIES only what it really serves (backup/policy.runic lists them),
and append the module's name to MODULES below.
"""
import argparse
import importlib
import os
import ssl
import sys
from http.server import ThreadingHTTPServer

sys.dont_write_bytecode = True  # leave no __pycache__ in the source tree
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import core  # noqa: E402

MODULES = ["accounts", "drive", "sharing", "events", "organize", "pim", "blocks", "backups", "downloads", "restore_drive", "seedvault", "photos_edit", "photos", "runeid"]


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Strata app's server")
    parser.add_argument("--data", required=True, help="folder holding all state")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--user", action="append", default=[], help="NAME:PASSWORD[:MFA[:BACKUP,...]]")
    parser.add_argument("--users", help="file with one --user value a line")
    parser.add_argument("--token-ttl", type=int, default=3600, help="access token lifetime, seconds")
    parser.add_argument("--quota", type=int, default=10 * 1024 ** 3, help="storage limit per user, bytes")
    parser.add_argument("--mass-threshold", type=int, default=20,
                        help="deletions or overwrites within --mass-window that open a mass_delete/mass_overwrite event")
    parser.add_argument("--mass-window", type=int, default=300, help="seconds")
    parser.add_argument("--undo-window", type=int, default=7 * 86400, help="seconds an organize run can be undone")
    parser.add_argument("--pim-tombstones", type=int, default=1000,
                        help="deletions a PIM collection remembers; older sync tokens answer 410 (pim.py)")
    parser.add_argument("--tls", nargs=2, metavar=("CERT", "KEY"),
                        help="also answer CONNECT: each tunnel ends in this server over TLS (runeid.py)")
    args = parser.parse_args()
    specs = list(args.user)
    if args.users:
        with open(args.users, encoding="utf-8") as f:
            specs += [line.strip() for line in f if line.strip() and not line.startswith("#")]

    core.OPTS = args
    core.STORE = core.Store(args.data)
    for name in MODULES:
        importlib.import_module(name)
    with core.STORE.lock:
        for spec in specs:
            sys.modules["accounts"].define_user(spec)
        core.STORE.save()

    handler = core.Handler
    if args.tls:
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(*args.tls)

        class Tunnels(core.Handler):
            def do_CONNECT(self):
                self.send_response(200, "Connection established")
                self.end_headers()
                core.Handler(tls.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
                self.close_connection = True
        handler = Tunnels
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
