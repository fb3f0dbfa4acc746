"""Stand-in server (strata_stub.py): device backups (data/BlocksApi.kt, data/DashboardApi.kt). A
device registers (a reinstalled phone may adopt the device it was), then each run begins a
snapshot, sends its entries in batches (each entry a file of a set, made of blocks that blocks.py
holds) and finishes it. Snapshots are kept per user in state.json, their entries in
DIR/users/NAME/backups/<snapshot_id>.json, and are read back by the snapshot and entry listings,
the devices and summary routes, and storage usage.

Delta runs: begin with mode "delta" diffs against the device's newest complete snapshot (the
base); at finish, the base's entries of the carried sets that the run neither sent nor deleted
(a tombstone, {"deleted": true}) are carried into the new snapshot. Batches may carry a batch_seq:
the expected one is applied, an earlier one is answered as replayed, a later one is refused with
409 batch_gap and next_seq. begin with resume: true reopens the device's running snapshot with the
same sets. An entry whose blocks (or thumbnail block) are not stored is rejected as
missing_blocks, one that would take the account past its storage limit as quota_exceeded.
"""
import json
import os

import blocks
import core
import drive
from core import ApiError, route

core.CAPABILITIES.update({"delta", "batch_seq", "resume", "summary", "adopt"})


def book(name):
    return core.STORE.user(name).setdefault("backup", {"devices": {}, "snapshots": {}})


def entries_file(name, sid):
    return core.STORE.user_dir(name, "backups", sid + ".json")


def load_entries(name, sid):
    try:
        with open(entries_file(name, sid), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return []


def save_entries(name, sid, entries):
    path = entries_file(name, sid)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(entries, f)
    os.replace(path + ".tmp", path)


def key(e):
    return "%s\0%s" % (e.get("set"), e.get("path"))


def summary(s):
    return {"snapshot_id": s["snapshot_id"], "device_id": s["device_id"], "status": s["status"],
            "trigger": s["trigger"], "started_at": core.iso(s["started_at"]), "finished_at": core.iso(s.get("finished_at")),
            "files": s.get("files", 0), "bytes": s.get("bytes", 0), "sets": s.get("set_totals", []),
            "uploaded_bytes": s.get("uploaded_bytes", 0)}


def snapshots_of(name, device_id):
    """Newest first."""
    rows = [s for s in book(name)["snapshots"].values() if s["device_id"] == device_id]
    return sorted(rows, key=lambda s: (s["started_at"], s["snapshot_id"]), reverse=True)


def newest_complete(name, device_id):
    return next((s for s in snapshots_of(name, device_id) if s["status"] == "complete"), None)


def device_of(name, device_id):
    device = book(name)["devices"].get(device_id or "")
    if device is None:
        raise ApiError(404, "not_found", "That device is not registered")
    return device


def running(name, sid):
    s = book(name)["snapshots"].get(sid or "")
    if s is None:
        raise ApiError(404, "not_found", "No such snapshot")
    if s["status"] != "running":
        raise ApiError(409, "snapshot_closed", "The snapshot is already finished")
    return s


def device_bytes(name, device_id):
    s = newest_complete(name, device_id)
    return s["bytes"] if s else 0


def usage_hook(name):
    devices = [{"device_id": d, "name": v["name"], "bytes": device_bytes(name, d)} for d, v in book(name)["devices"].items()]
    return sum(d["bytes"] for d in devices), devices


core.USAGE_HOOKS.append(usage_hook)


# ---- devices ----

@route("POST", "backup/devices/register.runic")
def register(call):
    body = call.json()
    device_id = str(body.get("device_id") or "").strip()
    if not device_id:
        raise ApiError(400, "bad_request", "device_id is required")
    device = book(call.user)["devices"].setdefault(device_id, {"registered_at": core.now()})
    for field in ("name", "platform", "kind", "manufacturer", "model", "os_version", "client_version", "features"):
        if field in body:
            device[field] = body[field]
    device.setdefault("name", device_id)
    device["device_id"] = device_id
    device["last_seen_at"] = core.now()
    core.STORE.touch()
    return {"device": device_row(call.user, device_id)}


def device_row(name, device_id):
    d = book(name)["devices"][device_id]
    snaps = snapshots_of(name, device_id)
    return {"device_id": device_id, "name": d.get("name", device_id), "platform": d.get("platform", ""),
            "kind": d.get("kind", ""), "model": d.get("model", ""),
            "last_snapshot": summary(snaps[0]) if snaps else None, "snapshot_count": len(snaps)}


@route("POST", "backup/devices/adopt.runic")
def adopt(call):
    """This install takes over a device's backups (identity/DeviceIdentityChecker.adopt): the
    registered device keeps its id and snapshots and takes on the adopting phone's facts."""
    body = call.json()
    device = device_of(call.user, body.get("device_id"))
    for field in ("name", "platform", "kind", "manufacturer", "model", "os_version", "client_version"):
        if body.get(field):
            device[field] = body[field]
    device["adopted_at"] = device["last_seen_at"] = core.now()
    core.STORE.touch()
    return {"device": device_row(call.user, device["device_id"])}


@route("GET", "backup/devices.runic")
def devices(call):
    return {"devices": [device_row(call.user, d) for d in sorted(book(call.user)["devices"])]}


@route("POST", "backup/devices/rename.runic")
def rename(call):
    body = call.json()
    device = device_of(call.user, body.get("device_id"))
    new_name = str(body.get("name") or "").strip()
    if not new_name:
        raise ApiError(400, "bad_name", "A device needs a name")
    device["name"] = new_name
    core.STORE.touch()
    return {"device": device_row(call.user, device["device_id"])}


@route("POST", "backup/devices/forget.runic")
def forget(call):
    body = call.json()
    device_id = device_of(call.user, body.get("device_id"))["device_id"]
    removed = 0
    if body.get("delete_snapshots", True):
        for s in snapshots_of(call.user, device_id):
            del book(call.user)["snapshots"][s["snapshot_id"]]
            if os.path.exists(entries_file(call.user, s["snapshot_id"])):
                os.remove(entries_file(call.user, s["snapshot_id"]))
            removed += 1
    del book(call.user)["devices"][device_id]
    core.STORE.touch()
    return {"device_id": device_id, "snapshots_deleted": removed}


# ---- snapshots ----

@route("POST", "backup/snapshots/begin.runic")
def begin(call):
    body = call.json()
    device = device_of(call.user, body.get("device_id"))
    device_id = device["device_id"]
    sets = [str(s) for s in body.get("sets") or []]
    open_runs = [s for s in snapshots_of(call.user, device_id) if s["status"] == "running"]
    if body.get("resume"):
        same = next((s for s in open_runs if s["sets"] == sets), None)
        if same is not None:
            base = book(call.user)["snapshots"].get(same.get("base") or "")
            return {"snapshot_id": same["snapshot_id"], "base": summary(base) if base else None, "mode": same["mode"],
                    "resumed": True, "next_seq": same["next_seq"],
                    "accepted": len(load_entries(call.user, same["snapshot_id"])),
                    "carried": {"files": same.get("carried_files", 0)}}
    for s in open_runs:  # a new run ends the ones this device left open
        s["status"], s["finished_at"] = "interrupted", core.now()
    base = newest_complete(call.user, device_id) if body.get("mode") == "delta" else None
    carry = body.get("carry_forward", "all")
    carried = 0
    if base is not None:
        carried = sum(1 for e in load_entries(call.user, base["snapshot_id"]) if carry == "all" or e["set"] in carry)
    sid = core.new_id("snap_")
    book(call.user)["snapshots"][sid] = {
        "snapshot_id": sid, "device_id": device_id, "status": "running", "trigger": body.get("trigger") or "manual",
        "started_at": core.now(), "finished_at": None, "sets": sets, "mode": "delta" if base else "full",
        "base": base["snapshot_id"] if base else None, "carry_forward": carry, "carried_files": carried,
        "next_seq": 0, "tombstones": [], "files": 0, "bytes": 0}
    device["last_seen_at"] = core.now()
    core.STORE.touch()
    save_entries(call.user, sid, [])
    return {"snapshot_id": sid, "base": summary(base) if base else None, "mode": "delta" if base else "full",
            "resumed": False, "next_seq": 0, "accepted": 0, "carried": {"files": carried}}


def missing_blocks(name, entry):
    refs = [(str(b[0]), int(b[1])) for b in entry.get("blocks") or []]
    thumb = (entry.get("attrs") or {}).get("thumb")
    if isinstance(thumb, list) and len(thumb) == 2:
        refs.append((str(thumb[0]), int(thumb[1])))
    return [h for h, size in dict.fromkeys(refs)
            if not blocks.has_block(name, h) or os.path.getsize(blocks.block_path(name, h)) != size]


@route("POST", "backup/snapshots/entries.runic")
def add_entries(call):
    body = call.json()
    snap = running(call.user, body.get("snapshot_id"))
    seq = body.get("batch_seq")
    if seq is not None:
        if seq < snap["next_seq"]:
            return {"rejected": [], "replayed": True}
        if seq > snap["next_seq"]:
            raise ApiError(409, "batch_gap", "Expected batch next_seq %d" % snap["next_seq"], next_seq=snap["next_seq"])
    stored = load_entries(call.user, snap["snapshot_id"])
    by_key = {key(e): i for i, e in enumerate(stored)}
    usage = drive.usage(call.user)
    used, limit = usage["used"], usage["limit"]
    last = newest_complete(call.user, snap["device_id"])
    held = {e.get("sha256") for e in load_entries(call.user, last["snapshot_id"])} if last else set()
    rejected = []
    for e in body.get("entries") or []:
        if not isinstance(e, dict) or not e.get("set") or not e.get("path"):
            raise ApiError(400, "bad_entry", "An entry names its set and path")
        if e.get("deleted"):
            snap["tombstones"].append(key(e))
            continue
        missing = missing_blocks(call.user, e)
        if missing:
            rejected.append({"set": e["set"], "path": e["path"], "code": "missing_blocks", "missing": missing})
            continue
        size = 0 if e.get("sha256") in held else int(e.get("size") or 0)  # held content is already counted
        if limit > 0 and used + size > limit:
            rejected.append({"set": e["set"], "path": e["path"], "code": "quota_exceeded", "missing": []})
            continue
        used += size
        if key(e) in by_key:
            stored[by_key[key(e)]] = e
        else:
            by_key[key(e)] = len(stored)
            stored.append(e)
    save_entries(call.user, snap["snapshot_id"], stored)
    if seq is not None:
        snap["next_seq"] += 1
    core.STORE.touch()
    return {"rejected": rejected, "replayed": False}


@route("POST", "backup/snapshots/finish.runic")
def finish(call):
    body = call.json()
    snap = running(call.user, body.get("snapshot_id"))
    status = body.get("status") or "complete"
    if status not in ("complete", "partial", "failed"):
        raise ApiError(400, "bad_status", "status is complete, partial or failed")
    entries = load_entries(call.user, snap["snapshot_id"])
    if snap.get("base"):
        have = {key(e) for e in entries} | set(snap["tombstones"])
        carry = snap["carry_forward"]
        for e in load_entries(call.user, snap["base"]):
            if key(e) not in have and (carry == "all" or e["set"] in carry):
                entries.append(e)
        save_entries(call.user, snap["snapshot_id"], entries)
    totals = {s: [0, 0] for s in snap["sets"]}
    for e in entries:
        t = totals.setdefault(e["set"], [0, 0])
        t[0] += 1
        t[1] += int(e.get("size") or 0)
    stats = body.get("stats") or {}
    snap.update({"status": status, "finished_at": core.now(), "files": len(entries),
                 "bytes": sum(int(e.get("size") or 0) for e in entries),
                 "uploaded_bytes": int(stats.get("uploaded_bytes") or 0), "errors": body.get("errors") or [],
                 "set_totals": [{"name": s, "files": t[0], "bytes": t[1]} for s, t in totals.items()]})
    core.STORE.touch()
    return {"snapshot": summary(snap)}


@route("GET", "backup/snapshots.runic")
def snapshots(call):
    device_id = device_of(call.user, call.q("device_id"))["device_id"]
    return {"snapshots": [summary(s) for s in snapshots_of(call.user, device_id)]}


@route("GET", "backup/snapshots/entries.runic")
def list_entries(call):
    sid = call.q("snapshot_id") or ""
    if sid not in book(call.user)["snapshots"]:
        raise ApiError(404, "not_found", "No such snapshot")
    wanted, prefix = call.q("set"), call.q("prefix") or ""
    rows = [e for e in load_entries(call.user, sid)
            if (not wanted or e["set"] == wanted) and e["path"].startswith(prefix)]
    try:
        offset, limit = int(call.q("offset") or 0), int(call.q("limit") or 1000)
    except ValueError:
        raise ApiError(400, "bad_request", "offset and limit are numbers")
    return {"entries": rows[offset:offset + max(limit, 0)], "total": len(rows)}


# ---- dashboard ----

@route("GET", "backup/summary.runic")
def backup_summary(call):
    rows, recent = [], {}
    for device_id in sorted(book(call.user)["devices"]):
        snaps = snapshots_of(call.user, device_id)
        done = [s for s in snaps if s["status"] != "running"]
        success = newest_complete(call.user, device_id)
        failures = 0
        for s in done:
            if s["status"] == "complete":
                break
            failures += 1
        health = "running" if snaps and snaps[0]["status"] == "running" else \
            "never" if not done else "ok" if done[0]["status"] == "complete" else "failing"
        row = device_row(call.user, device_id)
        row.update({"health": health, "last_attempt": summary(done[0]) if done else None,
                    "last_success": summary(success) if success else None, "consecutive_failures": failures,
                    "sets": success.get("set_totals", []) if success else [],
                    "restore_points": {"total": len(done)},
                    "oldest_restore_point_at": core.iso(done[-1]["started_at"]) if done else None,
                    "last_seen_at": core.iso(book(call.user)["devices"][device_id].get("last_seen_at"))})
        rows.append(row)
        recent[device_id] = [summary(s) for s in snaps[:5]]
    return {"generated_at": core.iso(core.now()), "quota": drive.usage(call.user), "devices": rows,
            "recent_snapshots": recent, "attention": []}
