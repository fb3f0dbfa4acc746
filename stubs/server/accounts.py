"""Stand-in server (strata_stub.py): accounts, sign-in with MFA, tokens, logout, me."""
import base64
import hashlib
import hmac
import secrets
import struct

import core
import drive
from core import ApiError, route

REFRESH_TTL = 30 * 86400


def new_user():
    return {"password": None, "mfa": None, "backup_codes": [], "used_backup_codes": []}


def define_user(spec):
    """NAME:PASSWORD[:MFA[:BACKUP,BACKUP...]], from the command line or the users file."""
    parts = spec.split(":", 3)
    if len(parts) < 2 or not parts[0]:
        raise SystemExit("bad user spec %r: NAME:PASSWORD[:MFA[:BACKUP,...]]" % spec)
    user = core.STORE.users().setdefault(parts[0], new_user())
    user["password"] = core.hash_secret(parts[1])
    user["mfa"] = parts[2] if len(parts) > 2 and parts[2] else None
    user["backup_codes"] = [c for c in (parts[3].split(",") if len(parts) > 3 else []) if c]


def totp(secret, step):
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    digest = hmac.new(key, struct.pack(">Q", step), hashlib.sha1).digest()
    offset = digest[-1] & 15
    return "%06d" % ((struct.unpack(">I", digest[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def mfa_ok(mfa, code):
    if mfa.isdigit():
        return secrets.compare_digest(mfa, code)
    step = int(core.now() // 30)
    return any(secrets.compare_digest(totp(mfa, step + d), code) for d in (-1, 0, 1))


def user_json(name):
    usage = drive.usage(name)
    return {"username": name, "display_username": name, "role": "user", "provider": "native",
            "quota": {"used": usage["used"], "limit": usage["limit"]},
            "key_available": name in core.STORE.unlocked}


def issue_access(session):
    if "access" in session:  # the app's other clients keep the earlier token until it expires
        session.setdefault("earlier", {})[session["access"]] = session["access_expires"]
    session["access"] = "at_" + secrets.token_hex(24)
    session["access_expires"] = core.now() + core.OPTS.token_ttl


@route("POST", "auth.runic", auth=False)
def login(call):
    body = call.json()
    if body.get("provider") == "runic":
        return {"status": "error", "code": "provider_unavailable",
                "message": "Rune ID sign-in is not available on this server"}
    name = (body.get("username") or "").strip()
    user = core.STORE.users().get(name)
    if user is None or not core.secret_ok(user["password"], body.get("password") or ""):
        # Refused sign-ins are a 200 reply with a status other than success.
        return {"status": "error", "code": "invalid_credentials", "message": "Wrong username or password"}
    if user["mfa"]:
        code = (body.get("token") or body.get("mfa_code") or body.get("mfaCode") or "").strip()
        backup = (body.get("backup_code") or body.get("backupCode") or "").strip()
        if backup:
            if backup not in user["backup_codes"] or backup in user["used_backup_codes"]:
                raise ApiError(401, "mfa_invalid", "That backup code is not valid", mfa_required=True)
            user["used_backup_codes"].append(backup)
        elif not code:
            raise ApiError(401, "mfa_required", "Enter the code from your authenticator app", mfa_required=True)
        elif not mfa_ok(user["mfa"], code):
            raise ApiError(401, "mfa_invalid", "Wrong authentication code", mfa_required=True)
    session = {"id": core.new_id("ses_"), "user": name, "created": core.now(),
               "device_label": body.get("device_label"),
               "refresh": "rt_" + secrets.token_hex(24), "refresh_expires": core.now() + REFRESH_TTL}
    issue_access(session)
    core.STORE.state["sessions"][session["id"]] = session
    core.STORE.unlocked.add(name)
    return {"status": "success", "message": "Signed in", "access_token": session["access"],
            "token": session["access"], "refresh_token": session["refresh"], "token_type": "Bearer",
            "expires_in": core.OPTS.token_ttl, "provider": "native", "user": user_json(name),
            "account_id": "acct_" + hashlib.sha256(name.encode()).hexdigest()[:16],
            # The older sign-in code reads these three top-level fields.
            "username": name, "app_role": "user", "appSecurity": {"secureOnlyMode": False}}


@route("POST", "auth/refresh.runic", auth=False)
def refresh(call):
    token = call.json().get("refresh_token") or ""
    session = next((s for s in core.STORE.state["sessions"].values() if token and s["refresh"] == token), None)
    if session is None or session["refresh_expires"] < core.now():
        raise ApiError(401, "session_expired", "Your session expired; sign in again")
    issue_access(session)
    # The refresh token stays the same: the app keeps the one it got at sign-in.
    return {"access_token": session["access"], "token": session["access"], "refresh_token": session["refresh"],
            "expires_in": core.OPTS.token_ttl, "username": session["user"], "app_role": "user"}


@route("POST", "auth/logout.runic", auth=False)
def logout(call):
    body = call.json()
    sessions = core.STORE.state["sessions"]
    for sid, s in list(sessions.items()):
        if (body.get("access_token") and s["access"] == body["access_token"]) or \
                (body.get("refresh_token") and s["refresh"] == body["refresh_token"]):
            del sessions[sid]
    return {"message": "Signed out"}


@route("GET", "me.runic", key=False)
def me(call):
    return {"user": user_json(call.user)}
