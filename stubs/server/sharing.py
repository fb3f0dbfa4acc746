"""Stand-in server (strata_stub.py): public share links, shares with other users, and the secure
vault records (bootstrap, invites, public snapshots), stored as the app sends them."""
import base64
import mimetypes
import os
import secrets

import core
import drive
from core import ApiError, route

LINK_LOCK_AFTER = 5  # wrong passwords before a link locks

POLICY = {
    "version": 1,
    "links": {"default_ttl_seconds": 7 * 86400, "min_ttl_seconds": 3600, "max_ttl_seconds": 30 * 86400,
              "max_downloads_cap": 1000, "password_min_length": 6, "per_owner_max": 200,
              "folders_allowed": False,
              "presets": [{"label": "1 hour", "ttl_seconds": 3600}, {"label": "1 day", "ttl_seconds": 86400},
                          {"label": "7 days", "ttl_seconds": 7 * 86400},
                          {"label": "30 days", "ttl_seconds": 30 * 86400}]},
    "user_shares": {"permissions": ["r", "rw"], "max_ttl_seconds": 365 * 86400, "no_expiry_allowed": True},
}


def links_of(name):
    return core.STORE.user(name).setdefault("links", [])


def grants_of(name):
    """{path: {username: {permission, shared_at, expires_at, note}}}"""
    return core.STORE.user(name).setdefault("grants", {})


def rebase(name, old, new):
    """Keeps links and shares on a renamed path."""
    drive.rebase_keys(grants_of(name), old, new)
    for link in links_of(name):
        if link["path"] == old or link["path"].startswith(old + "/"):
            link["path"] = new + link["path"][len(old):]
            link["filename"] = drive.base(link["path"])


def live(grant):
    return grant["expires_at"] is None or grant["expires_at"] > core.now()


def permission(owner, path, reader):
    """The permission reader holds on owner's path through a share of it or of a folder above it."""
    if owner not in core.STORE.users():
        return None
    found = None
    for shared, grants in grants_of(owner).items():
        g = grants.get(reader)
        if g and live(g) and (path == shared or path.startswith(shared + "/")):
            found = "rw" if g["permission"] == "rw" or found == "rw" else "r"
    return found


# ---- links ----

def link_state(link):
    if link["revoked"]:
        return "revoked"
    if link["failures"] >= LINK_LOCK_AFTER:
        return "locked"
    if link["expires_at"] <= core.now():
        return "expired"
    if link["max_downloads"] is not None and link["downloads"] >= link["max_downloads"]:
        return "exhausted"
    return "active"


def link_json(link):
    return {"id": link["id"], "path": link["path"], "filename": link["filename"], "label": link["label"],
            "created": core.iso(link["created"]), "expires_at": core.iso(link["expires_at"]),
            "max_downloads": link["max_downloads"], "downloads": link["downloads"],
            "password_required": link["password"] is not None, "state": link_state(link),
            "token": link["token"], "link": "%s/s/%s" % (core.PREFIX, link["token"]), "legacy": False}


@route("GET", "sharing/policy.runic")
def policy(call):
    return dict(POLICY)


@route("POST", "share.runic")
def create_link(call):
    body = call.json()
    rules = POLICY["links"]
    path = drive.clean(body.get("path"))
    f = drive.real(call.user, path)
    if not path or not os.path.lexists(f):
        raise ApiError(404, "not_found", "No such file")
    if os.path.isdir(f):
        raise ApiError(400, "folder_link", "Folders are shared with people, not with public links")
    ttl = body.get("ttl_seconds") or rules["default_ttl_seconds"]
    if ttl < rules["min_ttl_seconds"]:
        raise ApiError(400, "ttl_too_short", "Links live at least %d seconds" % rules["min_ttl_seconds"])
    if ttl > rules["max_ttl_seconds"]:
        raise ApiError(400, "ttl_too_long", "Links live at most %d seconds" % rules["max_ttl_seconds"])
    cap = body.get("max_downloads")
    if cap is not None and not 1 <= cap <= rules["max_downloads_cap"]:
        raise ApiError(400, "max_downloads_invalid", "Download limit is 1 to %d" % rules["max_downloads_cap"])
    password = body.get("password") or None
    if password is not None and len(password) < rules["password_min_length"]:
        raise ApiError(400, "password_too_short", "Link passwords need at least %d characters" % rules["password_min_length"])
    if sum(link_state(k) == "active" for k in links_of(call.user)) >= rules["per_owner_max"]:
        raise ApiError(409, "too_many_links", "You have too many active links")
    link = {"id": core.new_id("ln_"), "token": secrets.token_urlsafe(18), "path": path, "filename": drive.base(path),
            "label": (body.get("label") or "").strip()[:120] or None, "created": core.now(),
            "expires_at": core.now() + ttl, "max_downloads": cap, "downloads": 0, "failures": 0,
            "password": core.hash_secret(password) if password else None, "revoked": False}
    links_of(call.user).append(link)
    out = link_json(link)
    return {"message": "Link created", **{k: out[k] for k in ("token", "id", "link", "expires_at", "max_downloads",
                                                              "password_required", "label")}}


@route("GET", "sharing/links.runic")
def list_links(call):
    return {"links": [link_json(k) for k in links_of(call.user)], "contract_version": 1}


@route("POST", "sharing/revoke.runic")
def revoke_link(call):
    link_id = call.json().get("id")
    link = next((k for k in links_of(call.user) if k["id"] == link_id), None)
    if link is None:
        raise ApiError(404, "not_found", "No such link")
    link["revoked"] = True
    return {"message": "Link revoked"}


@route("GET", "s/*", auth=False)
def public_download(call):
    """The public side of a link: GET /api/s/TOKEN[?password=...]."""
    owner, link = next(((n, k) for n in core.STORE.users() for k in links_of(n) if k["token"] == call.rest),
                       (None, None))
    if link is None:
        raise ApiError(404, "not_found", "No such link")
    state = link_state(link)
    if state == "locked":
        raise ApiError(423, "locked", "This link is locked after wrong passwords")
    if state != "active":
        raise ApiError(410, state, {"revoked": "This link was revoked", "expired": "This link expired",
                                    "exhausted": "That link has reached its download limit"}[state])
    if link["password"] is not None and not core.secret_ok(link["password"], call.q("password") or ""):
        if call.q("password"):
            link["failures"] += 1
            core.STORE.touch()
        raise ApiError(401, "password_required", "This link needs its password")
    f = drive.real(owner, link["path"])
    if not os.path.isfile(f):
        raise ApiError(404, "not_found", "The shared file is gone")
    link["downloads"] += 1
    core.STORE.touch()
    return core.FileReply(f, mimetypes.guess_type(f)[0] or "application/octet-stream")


# ---- shares with users ----

@route("POST", "share/user.runic")
def share_with_user(call):
    body = call.json()
    rules = POLICY["user_shares"]
    path = drive.clean(body.get("path"))
    target = (body.get("username") or "").strip()
    perm = body.get("permission")
    if not path or not os.path.lexists(drive.real(call.user, path)):
        raise ApiError(404, "not_found", "No such file or folder")
    if target == call.user:
        raise ApiError(400, "self_share", "That is your own account")
    if target not in core.STORE.users():
        raise ApiError(404, "user_not_found", "There is no user %s" % target)
    grants = grants_of(call.user)
    if perm == "none":
        grants.get(path, {}).pop(target, None)
        if not grants.get(path, True):
            del grants[path]
        return {"permission": "none", "message": "Access removed"}
    if perm not in rules["permissions"]:
        raise ApiError(400, "permission_invalid", "Permission must be r or rw")
    ttl = body.get("ttl_seconds")
    if ttl is not None and not 0 < ttl <= rules["max_ttl_seconds"]:
        raise ApiError(400, "ttl_invalid", "Expiry must be within %d seconds" % rules["max_ttl_seconds"])
    grants.setdefault(path, {})[target] = {"permission": perm, "shared_at": core.now(),
                                           "expires_at": core.now() + ttl if ttl else None,
                                           "note": (body.get("note") or "")[:240] or None}
    return {"permission": perm, "message": "Shared with %s" % target}


@route("GET", "sharing/grants.runic")
def list_grants(call):
    path = drive.clean(call.q("path", ""))
    grants = grants_of(call.user).get(path, {})
    return {"path": path, "grants": [
        {"username": u, "permission": g["permission"], "shared_at": core.iso(g["shared_at"]),
         "expires_at": core.iso(g["expires_at"]), "note": g["note"], "state": "active" if live(g) else "expired"}
        for u, g in sorted(grants.items())]}


@route("GET", "shared.runic")
def shared_with_me(call):
    out = []
    for owner in sorted(core.STORE.users()):
        for path, grants in sorted(grants_of(owner).items()):
            g = grants.get(call.user)
            f = drive.real(owner, path)
            if g and live(g) and os.path.lexists(f):
                out.append({"owner": owner, "owner_display": owner, "path": path, "name": drive.base(path),
                            "permission": g["permission"], "is_dir": os.path.isdir(f),
                            "shared_at": core.iso(g["shared_at"]), "expires_at": core.iso(g["expires_at"]),
                            "note": g["note"]})
    return {"shared": out}


# ---- secure vault: what the app sends is kept as sent ----

def vaults_of(name):
    return core.STORE.user(name).setdefault("vaults", [])


def vault_for(call, vault_id):
    vaults = vaults_of(call.user)
    vault = next((v for v in vaults if v["vault_id"] == vault_id), None) if vault_id else (vaults or [None])[-1]
    if vault is None:
        raise ApiError(404, "not_found", "No such vault")
    return vault


@route("POST", "vault/bootstrap.runic")
def vault_bootstrap(call):
    body = call.json()
    if not body.get("device_id") or not body.get("device_bundle"):
        raise ApiError(400, "bad_request", "device_id and device_bundle are required")
    vault = {"vault_id": core.new_id("vlt_"), "owner": call.user, "created_at": core.now(),
             "bootstrap_bundle": body.get("bootstrap_bundle") or {},
             "devices": [{k: body.get(k) for k in ("device_id", "device_name", "device_bundle")}]}
    vaults_of(call.user).append(vault)
    return {"vault": {"vault_id": vault["vault_id"], "owner": call.user, "created_at": vault["created_at"],
                      "device_id": body["device_id"],
                      "manifest_format": vault["bootstrap_bundle"].get("manifest_format")}}


@route("POST", "vault/share/invite.runic")
def vault_invite(call):
    body = call.json()
    vault = vault_for(call, body.get("vault_id"))
    recipient = (body.get("username") or "").strip()
    if recipient not in core.STORE.users():
        raise ApiError(404, "user_not_found", "There is no user %s" % recipient)
    if not body.get("wrapped_share_key"):
        raise ApiError(400, "bad_request", "wrapped_share_key is required")
    invite = {"invite_id": core.new_id("inv_"), "vault_id": vault["vault_id"], "owner": call.user,
              "recipient_username": recipient, "wrapped_share_key": body["wrapped_share_key"],
              "manifest_revision": body.get("manifest_revision", 0), "permissions": body.get("permissions", "read"),
              "created_at": core.now(), "state": "pending"}
    vault.setdefault("invites", []).append(invite)
    return {"invite": invite}


@route("GET", "vault/share/invites.runic")
def vault_invites(call):
    """Invites this user sent and the ones sent to this user."""
    return {"invites": [i for n in sorted(core.STORE.users()) for v in vaults_of(n) for i in v.get("invites", [])
                        if n == call.user or i["recipient_username"] == call.user]}


@route("POST", "vault/public.publish.runic")
def vault_publish(call):
    body = call.json()
    vault = vault_for(call, body.get("vault_id"))
    try:
        base64.b64decode(body.get("blob") or "", validate=True)
    except ValueError:
        raise ApiError(400, "bad_blob", "blob is not base64")
    snapshot = {"token": secrets.token_urlsafe(18), "vault_id": vault["vault_id"], "created_at": core.now(),
                **{k: body.get(k) for k in ("file_name", "mime_type", "blob", "sha256")}}
    vault.setdefault("snapshots", []).append(snapshot)
    return {"snapshot": {"token": snapshot["token"], "file_name": snapshot["file_name"],
                         "created_at": snapshot["created_at"]}}


@route("GET", "vault/public/*", auth=False)
def vault_public(call):
    """GET /api/vault/public/TOKEN.runic: the stored encrypted snapshot (the key stays in the
    URL fragment, which never reaches a server)."""
    token = call.rest[:-len(".runic")] if call.rest.endswith(".runic") else call.rest
    for n in core.STORE.users():
        for v in vaults_of(n):
            for s in v.get("snapshots", []):
                if s["token"] == token:
                    return {k: s[k] for k in ("file_name", "mime_type", "blob", "sha256", "created_at")}
    raise ApiError(404, "not_found", "No such snapshot")
