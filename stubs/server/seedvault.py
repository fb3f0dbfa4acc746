"""Stand-in server (strata_stub.py): the phone-backup panel (seedvault/SeedvaultApi.kt).
seedvault/status.runic tells where the phone's own backup app is to write (a WebDAV address on
this server, the account's user name), what is stored there (the files under
DIR/users/NAME/seedvault/) and the account's app passwords; app_passwords/create.runic makes one
(scope "seedvault"; the password is answered once and only its hash is kept) and
app_passwords/revoke.runic removes one. The WebDAV address itself is not served here: only the
phone's system backup app writes to it, and that app is not part of this project.
"""
import os
import secrets

import core
from core import ApiError, route

FIELDS = ("id", "scope", "device_name", "created_at", "last_used_at", "last_write_at")


def passwords(name):
    return core.STORE.user(name).setdefault("app_passwords", [])


def public(entry):
    return {k: entry.get(k) for k in FIELDS}


@route("GET", "seedvault/status.runic")
def status(call):
    files, size, last = 0, 0, None
    for folder, _, names in os.walk(core.STORE.user_dir(call.user, "seedvault")):
        for name in names:
            info = os.stat(os.path.join(folder, name))
            files, size, last = files + 1, size + info.st_size, max(last or 0, info.st_mtime)
    host = call.header("Host") or "127.0.0.1"
    return {"url": "http://%s/seedvault/dav/%s/" % (host, call.user), "username": call.user,
            "files": files, "bytes": size, "last_write_at": core.iso(last),
            "app_passwords": [public(p) for p in passwords(call.user) if p["scope"] == "seedvault"]}


@route("POST", "app_passwords/create.runic")
def create(call):
    body = call.json()
    if body.get("scope") != "seedvault":
        raise ApiError(400, "bad_scope", "Unknown app password scope")
    password = secrets.token_urlsafe(18)
    entry = {"id": core.new_id("ap_"), "scope": "seedvault",
             "device_name": str(body.get("device_name") or "").strip()[:80] or "Android phone",
             "created_at": core.iso(core.now()), "last_used_at": None, "last_write_at": None,
             "secret": core.hash_secret(password)}
    passwords(call.user).append(entry)
    core.STORE.touch()
    return dict(public(entry), username=call.user, password=password)


@route("POST", "app_passwords/revoke.runic")
def revoke(call):
    wanted = call.json().get("id")
    kept = [p for p in passwords(call.user) if p["id"] != wanted]
    if len(kept) == len(passwords(call.user)):
        raise ApiError(404, "not_found", "No such app password")
    core.STORE.user(call.user)["app_passwords"] = kept
    core.STORE.touch()
    return {"id": wanted}
