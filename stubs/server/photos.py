"""Stand-in server (strata_stub.py): the photo library over the device backups that backups.py keeps
(data/StrataV13Api.kt's photos routes and backup/file.runic). The library is every picture and
video (by mime type) in each device's newest complete snapshot; one photo held by several devices
is one item (its id comes from the content hash) listing them all, with one source each.

Timeline: newest taken first (the entry's date_taken attribute, else its mtime), paged by an
offset cursor, with each listed month's total; device_id narrows it to one device. Thumbnails are
the thumbnail blocks the app sent with its entries (attrs.thumb); a picture without one is served
whole, as long as it fits the app's 1 MiB thumbnail limit. backup/file.runic sends a stored file.

Picture index: each photos/index.runic call indexes up to INDEX_BATCH unindexed items, giving each
a caption from what the stored photo tells: the words of its name and folder, the month and year
it was taken, "photo" or "video", "favorite". photos/search.runic matches indexed items whose
caption holds every word of the query. Nothing is sensitive unless the data says so: the optional
file DIR/photo-sensitive.json lists backed-up paths (or file names) the index marks sensitive.
"""
import calendar
import hashlib
import json
import os
import re
import time

import backups
import blocks
import core
from core import ApiError, route

core.CAPABILITIES.update({"timeline", "thumbnails"})

INDEX_BATCH = 10
MAX_THUMB = 1024 * 1024


def library(name):
    """id -> {"entry", "taken", "devices": [(device_id, name)], "sources": [source]}."""
    items = {}
    for device_id, device in sorted(backups.book(name)["devices"].items()):
        snap = backups.newest_complete(name, device_id)
        if snap is None:
            continue
        for e in backups.load_entries(name, snap["snapshot_id"]):
            if not str(e.get("mime") or "").startswith(("image/", "video/")):
                continue
            item_id = (e.get("sha256") or hashlib.sha256(backups.key(e).encode()).hexdigest())[:24]
            attrs = e.get("attrs") or {}
            taken = attrs.get("date_taken") or e.get("mtime") or 0
            it = items.setdefault(item_id, {"entry": e, "taken": taken, "devices": [], "sources": []})
            it["devices"].append({"device_id": device_id, "device_name": device.get("name", device_id)})
            it["sources"].append({"device_id": device_id, "snapshot_id": snap["snapshot_id"],
                                  "set": e["set"], "path": e["path"]})
    return items


def taken_ms(taken):
    return taken if taken >= 1e11 else taken * 1000


def month_of(taken):
    return time.strftime("%Y-%m", time.gmtime(taken_ms(taken) / 1000)) if taken > 0 else None


def has_thumb(e):
    return bool((e.get("attrs") or {}).get("thumb")) or (
        str(e.get("mime")).startswith("image/") and int(e.get("size") or 0) <= MAX_THUMB)


def row(item_id, it):
    e, attrs = it["entry"], it["entry"].get("attrs") or {}
    out = {"id": item_id, "taken_at": it["taken"] or None, "mime": e.get("mime"), "size": e.get("size", 0),
           "favorite": bool(attrs.get("is_favorite")), "devices": it["devices"], "thumb": has_thumb(e),
           "set": e["set"], "path": e["path"]}
    for field in ("width", "height", "duration_s"):
        if field in attrs:
            out[field] = attrs[field]
    return out


def newest_first(items):
    return sorted(items.items(), key=lambda kv: (kv[1]["taken"], kv[0]), reverse=True)


def item_of(name, item_id):
    it = library(name).get(item_id or "")
    if it is None:
        raise ApiError(404, "not_found", "No such photo")
    return it


def stored_bytes(name, entry):
    out = bytearray()
    for h, _ in entry.get("blocks") or []:
        if not blocks.has_block(name, h):
            raise ApiError(404, "not_found", "A block of this file is gone")
        with open(blocks.block_path(name, h), "rb") as f:
            out += f.read()
    return bytes(out)


@route("GET", "photos/timeline.runic")
def timeline(call):
    try:
        offset = int(call.q("cursor") or 0)
        limit = min(max(int(call.q("limit") or 100), 1), 200)
    except ValueError:
        raise ApiError(400, "bad_request", "cursor and limit are numbers")
    wanted = call.q("device_id")
    rows = [(i, it) for i, it in newest_first(library(call.user))
            if not wanted or any(d["device_id"] == wanted for d in it["devices"])]
    totals = {}
    for _, it in rows:
        m = month_of(it["taken"])
        if m:
            totals[m] = totals.get(m, 0) + 1
    page = rows[offset:offset + limit]
    more = offset + limit < len(rows)
    return {"items": [row(i, it) for i, it in page], "months": [{"month": m, "count": n} for m, n in totals.items()],
            "next_cursor": str(offset + limit) if more else None}


@route("GET", "photos/thumb.runic")
def thumb(call):
    e = item_of(call.user, call.q("id"))["entry"]
    ref = (e.get("attrs") or {}).get("thumb")
    if ref and blocks.has_block(call.user, ref[0]):
        return core.FileReply(blocks.block_path(call.user, ref[0]), "image/jpeg")
    if not has_thumb(e):
        raise ApiError(404, "not_found", "This item has no thumbnail")
    return core.Reply(200, stored_bytes(call.user, e), e.get("mime"))


@route("GET", "photos/item.runic")
def item(call):
    item_id = call.q("id") or ""
    it = item_of(call.user, item_id)
    return {"item": row(item_id, it), "sources": it["sources"]}


@route("GET", "backup/file.runic")
def backup_file(call):
    sid = call.q("snapshot_id") or ""
    if sid not in backups.book(call.user)["snapshots"]:
        raise ApiError(404, "not_found", "No such snapshot")
    entry = next((e for e in backups.load_entries(call.user, sid)
                  if e["set"] == call.q("set") and e["path"] == call.q("path")), None)
    if entry is None or entry.get("deleted"):
        raise ApiError(404, "not_found", "No such file in that snapshot")
    return core.Reply(200, stored_bytes(call.user, entry), entry.get("mime") or "application/octet-stream")


# ---- picture index and search ----

def index_of(name):
    return core.STORE.user(name).setdefault("photo_index", {})


def sensitive_paths():
    try:
        with open(os.path.join(core.STORE.dir, "photo-sensitive.json"), encoding="utf-8") as f:
            return set(json.load(f))
    except FileNotFoundError:
        return set()


def caption(it):
    e = it["entry"]
    words = re.split(r"[^0-9A-Za-z]+", e["path"].rsplit(".", 1)[0])
    if it["taken"]:
        t = time.gmtime(taken_ms(it["taken"]) / 1000)
        words += [calendar.month_name[t.tm_mon], str(t.tm_year)]
    words.append("video" if str(e.get("mime")).startswith("video/") else "photo")
    if (e.get("attrs") or {}).get("is_favorite"):
        words.append("favorite")
    return " ".join(w for w in words if w)


def status(name, items):
    done = index_of(name)
    indexed = sum(1 for i in items if i in done)
    remaining = len(items) - indexed
    return {"indexed": indexed, "total": len(items), "remaining": remaining, "state": "busy" if remaining else "done"}


@route("POST", "photos/index.runic")
def index(call):
    items, done = library(call.user), index_of(call.user)
    flagged = sensitive_paths()
    for item_id, it in [kv for kv in newest_first(items) if kv[0] not in done][:INDEX_BATCH]:
        path = it["entry"]["path"]
        done[item_id] = {"caption": caption(it), "sensitive": path in flagged or path.rsplit("/", 1)[-1] in flagged}
        core.STORE.touch()
    return status(call.user, items)


@route("GET", "photos/search.runic")
def search(call):
    words = (call.q("q") or "").lower().split()
    if not words:
        raise ApiError(400, "bad_request", "q is required")
    items, done = library(call.user), index_of(call.user)
    hits = [(i, it) for i, it in newest_first(items)
            if i in done and all(w in done[i]["caption"].lower() for w in words)]
    return {"items": [row(i, it) for i, it in hits], "sensitive": [i for i, _ in hits if done[i]["sensitive"]],
            "captions": {i: done[i]["caption"] for i, _ in hits}, "status": status(call.user, items)}
