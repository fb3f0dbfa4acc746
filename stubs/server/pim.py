"""Stand-in server (strata_stub.py): each user's contacts and calendars (PIM), as the app's
account/pim/PimClient calls them. Every user has one address book and one calendar from the
start; more come from collections/create. Bodies (vCard, iCalendar) are kept byte for byte as
sent, under DIR/users/NAME/pim/COLLECTION/NAME; an etag is the SHA-256 hex of the body.

Sync tokens are the user's PIM change counter (also what events/poll reports as pim.token).
A collection remembers its last --pim-tombstones deletions; a token from before a forgotten
deletion, or one this server never gave, answers 410 and the client lists everything again.
"""
import hashlib
import os
import re

import core
import events
from core import ApiError, route

KINDS = ("addressbook", "calendar")
NAME = re.compile(r"^[A-Za-z0-9][A-Za-z0-9._@+=~-]{0,199}$")


def pim(user):
    """The user's PIM state; the first call makes the address book and the calendar."""
    st = core.STORE.user(user)
    if "pim" not in st:
        st["pim"] = {}
        new_collection(user, "addressbook", "Contacts", None)
        new_collection(user, "calendar", "Calendar", "#1E88E5")
    return st["pim"]


def new_collection(user, kind, display_name, color):
    cid = core.new_id("ab_" if kind == "addressbook" else "cal_")
    core.STORE.user(user)["pim"][cid] = {"kind": kind, "display_name": display_name, "color": color,
                                         "description": None, "items": {}, "tombstones": [], "forgotten": 0}
    core.STORE.touch()
    return cid


def seq(user):
    return core.STORE.user(user).get("pim_seq", 0)


def bump(call, cid, name):
    """One change: the next counter value, and a pim_changed event for the user's other devices."""
    st = core.STORE.user(call.user)
    st["pim_seq"] = st.get("pim_seq", 0) + 1
    events.add_event(call.user, "pim_changed", 1, [name], call.device(), {"collection_id": cid}, state="done")
    core.STORE.touch()
    return st["pim_seq"]


def collection(call, cid):
    found = pim(call.user).get(cid or "")
    if found is None:
        raise ApiError(404, "not_found", "No such collection")
    return found


def collection_json(call, cid, c):
    return {"collection_id": cid, "kind": c["kind"], "display_name": c["display_name"], "color": c["color"],
            "description": c["description"], "sync_token": str(seq(call.user)), "count": len(c["items"])}


def body_file(user, cid, name):
    return core.STORE.user_dir(user, "pim", cid, name)


def read_body(user, cid, name):
    with open(body_file(user, cid, name), "rb") as f:
        return f.read()


def uid_of(body):
    """The first UID property of a vCard or iCalendar body, unfolded."""
    text = body.decode("utf-8", "replace").replace("\r\n", "\n").replace("\r", "\n")
    for line in re.sub(r"\n[ \t]", "", text).split("\n"):
        head, _, value = line.partition(":")
        if head.split(";")[0].split(".")[-1].upper() == "UID" and value.strip():
            return value.strip()
    return None


def bare(etag):
    value = (etag or "").strip()
    return (value[2:] if value.startswith("W/") else value).strip('"')


@route("GET", "pim/collections.runic")
def collections(call):
    return {"collections": [collection_json(call, cid, c) for cid, c in pim(call.user).items()]}


@route("POST", "pim/collections/create.runic")
def create_collection(call):
    body = call.json()
    if body.get("kind") not in KINDS:
        raise ApiError(400, "bad_kind", "kind is addressbook or calendar")
    if not (body.get("display_name") or "").strip():
        raise ApiError(400, "bad_name", "A collection needs a display name")
    pim(call.user)
    cid = new_collection(call.user, body["kind"], body["display_name"].strip(), body.get("color"))
    return {"collection": collection_json(call, cid, pim(call.user)[cid])}


@route("GET", "pim/changes.runic")
def changes(call):
    c = collection(call, call.q("collection_id"))
    limit = min(max(int(call.q("limit") or 500), 1), 1000)
    since = call.q("since")
    if since is None:
        since_rev = 0
        rows = []  # a full listing: every resource there is, no deletions
    else:
        since_rev = int(since) if since.isdigit() else -1
        if since_rev < c["forgotten"] or since_rev > seq(call.user):
            raise ApiError(410, "gone", "This sync token expired; list everything again")
        rows = [dict(t, type="delete") for t in c["tombstones"] if t["rev"] > since_rev]
    rows += [{"type": "upsert", "name": name, "uid": it["uid"], "rev": it["rev"], "etag": it["etag"]}
             for name, it in c["items"].items() if it["rev"] > since_rev]
    rows.sort(key=lambda r: r["rev"])
    more = len(rows) > limit
    rows = rows[:limit]
    token = rows[-1]["rev"] if more else seq(call.user)
    return {"sync_token": str(token), "more": more, "changes": rows}


@route("POST", "pim/resources/get.runic")
def resources_get(call):
    body = call.json()
    cid = body.get("collection_id")
    c = collection(call, cid)
    names = body.get("names") or []
    if len(names) > 200:
        raise ApiError(400, "too_many", "At most 200 names per request")
    found, missing = [], []
    for name in names:
        it = c["items"].get(name)
        if it is None:
            missing.append(name)
        else:
            found.append({"name": name, "uid": it["uid"], "etag": it["etag"],
                          "body": read_body(call.user, cid, name).decode("utf-8", "replace")})
    return {"resources": found, "missing": missing}


def resource(call):
    cid, name = call.q("collection_id"), call.q("name") or ""
    c = collection(call, cid)
    if not NAME.match(name):
        raise ApiError(400, "bad_name", "Invalid resource name")
    return cid, c, name, c["items"].get(name)


def precondition(call, it):
    """If-None-Match: * wants no resource there; If-Match wants this etag."""
    if call.header("If-None-Match") == "*" and it is not None:
        raise ApiError(412, "precondition_failed", "The resource exists", etag=it["etag"])
    wanted = call.header("If-Match")
    if wanted is not None and (it is None or (wanted.strip() != "*" and bare(wanted) != it["etag"])):
        raise ApiError(412, "precondition_failed", "The resource changed", etag=it and it["etag"])


@route("GET", "pim/resource.runic")
def get_resource(call):
    cid, _, name, it = resource(call)
    if it is None:
        raise ApiError(404, "not_found", "No such resource")
    return core.Reply(200, read_body(call.user, cid, name), it["content_type"])


@route("PUT", "pim/resource.runic")
def put_resource(call):
    cid, c, name, it = resource(call)
    precondition(call, it)
    uid = uid_of(call.body)
    if uid is None:
        raise ApiError(400, "no_uid", "The body has no UID")
    holder = next((n for n, other in c["items"].items() if other["uid"] == uid and n != name), None)
    if holder is not None:
        raise ApiError(409, "uid_conflict", "Another resource holds this UID", name=holder, etag=c["items"][holder]["etag"])
    path = body_file(call.user, cid, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(call.body)
    etag = hashlib.sha256(call.body).hexdigest()
    rev = bump(call, cid, name)
    c["items"][name] = {"uid": uid, "etag": etag, "rev": rev,
                        "content_type": call.header("Content-Type") or "application/octet-stream"}
    c["tombstones"] = [t for t in c["tombstones"] if t["name"] != name]
    reply = {"status": "success", "created": it is None, "name": name, "etag": etag, "sync_token": str(rev)}
    return core.Reply(201 if it is None else 200, reply)


@route("DELETE", "pim/resource.runic")
def delete_resource(call):
    cid, c, name, it = resource(call)
    if it is None:
        raise ApiError(404, "not_found", "No such resource")
    precondition(call, it)
    del c["items"][name]
    os.remove(body_file(call.user, cid, name))
    rev = bump(call, cid, name)
    c["tombstones"].append({"name": name, "uid": it["uid"], "rev": rev, "etag": None})
    keep = core.OPTS.pim_tombstones
    if len(c["tombstones"]) > keep:
        c["forgotten"] = c["tombstones"][-keep - 1]["rev"]
        c["tombstones"] = c["tombstones"][len(c["tombstones"]) - keep:]
    return {"sync_token": str(rev)}
