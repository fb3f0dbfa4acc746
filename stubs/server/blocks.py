"""Stand-in server (strata_stub.py): the content-addressed block store and the block-list file
commits (data/BlocksApi.kt). Blocks are named by the lowercase sha256 hex of their bytes and kept
per user under DIR/users/NAME/blocks/<2 hex>/<hash>; the server checks every hash it is sent.

A commit assembles its block list into a real file of the user's drive (drive.py stays the source
of truth for list and download), keeping the replaced content as a version as an upload does. The
block list of a committed file is remembered by the file's inode, so it follows renames, moves and
the trash; a file whose size or mtime no longer matches (written another way) has no block map
(blocks: null), and the app then downloads it whole.

Versions: "if_version" absent writes unconditionally, "" only creates, any other value must equal
the file's current version (what blockmap reports), else 409 conflict.
"""
import hashlib
import os
import re
import struct

import core
import drive
import events
import sharing
from core import ApiError, route

HASH = re.compile(r"^[0-9a-f]{64}$")

# A query asked with copies=true answers min_copies (1: this server keeps one copy) and the
# blocks held in fewer copies (none).
core.CAPABILITIES.update({"copies"})


def block_path(name, h):
    return core.STORE.user_dir(name, "blocks", h[:2], h)


def has_block(name, h):
    return bool(HASH.match(h)) and os.path.isfile(block_path(name, h))


def store_block(name, h, data):
    """Checks data against h and keeps it; True when it was new."""
    if hashlib.sha256(data).hexdigest() != h:
        raise ApiError(400, "hash_mismatch", "Block %s does not match its bytes" % h)
    p = block_path(name, h)
    if os.path.isfile(p):
        return False
    os.makedirs(os.path.dirname(p), exist_ok=True)
    tmp = p + ".part"
    with open(tmp, "wb") as f:
        f.write(data)
    os.replace(tmp, p)
    return True


def wanted_hash(h):
    h = (h or "").strip()
    if not HASH.match(h):
        raise ApiError(400, "bad_hash", "A block is named by 64 lowercase hex characters")
    return h


# ---- blocks ----

@route("POST", "blocks/query.runic")
def query(call):
    hashes = call.json().get("hashes") or []
    if not isinstance(hashes, list):
        raise ApiError(400, "bad_request", "hashes is a list")
    missing = [h for h in dict.fromkeys(hashes) if not has_block(call.user, str(h))]
    return {"missing": missing, "fragile": [], "min_copies": 1}


@route("PUT", "blocks/put.runic")
def put(call):
    h = wanted_hash(call.q("hash"))
    stored = store_block(call.user, h, call.body)
    return {"hash": h, "size": len(call.body), "stored": stored}


@route("POST", "blocks/batch.runic")
def batch(call):
    """Frames of [32-byte hash][4-byte big-endian length][bytes]; all are checked before any is kept."""
    body, at, frames = call.body, 0, []
    while at < len(body):
        if at + 36 > len(body):
            raise ApiError(400, "bad_batch", "A frame header is cut short")
        h = body[at:at + 32].hex()
        (size,) = struct.unpack(">I", body[at + 32:at + 36])
        data = body[at + 36:at + 36 + size]
        if len(data) != size:
            raise ApiError(400, "bad_batch", "Block %s is cut short" % h)
        if hashlib.sha256(data).hexdigest() != h:
            raise ApiError(400, "hash_mismatch", "Block %s does not match its bytes" % h)
        frames.append((h, data))
        at += 36 + size
    stored, existing = [], []
    for h, data in frames:
        (stored if store_block(call.user, h, data) else existing).append(h)
    return {"stored": stored, "existing": existing}


@route("GET", "blocks/get.runic")
def get(call):
    h = wanted_hash(call.q("hash"))
    if not has_block(call.user, h):
        raise ApiError(404, "not_found", "No such block")
    return core.FileReply(block_path(call.user, h))


@route("GET", "blocks/durability.runic")
def durability(call):
    """One copy of each block, on this server."""
    count = size = 0
    root = core.STORE.user_dir(call.user, "blocks")
    for dirpath, _, names in os.walk(root):
        for n in names:
            if HASH.match(n):
                count += 1
                size += os.path.getsize(os.path.join(dirpath, n))
    return {"blocks": count, "bytes": size, "copies": {"cloud": {"2+": 0, "1": count}, "nodes": {"1+": 0}},
            "protected_fraction": 0.0}


# ---- files made of blocks ----

def maps_of(name):
    """inode -> {blocks, version, size, mtime_ns} of the files committed from blocks."""
    return core.STORE.user(name).setdefault("blockmaps", {})


def current(name, path):
    """(os.stat, block map or None, version) of the drive file at path, or None."""
    f = drive.real(name, path)
    if not path or not os.path.isfile(f):
        return None
    st = os.stat(f)
    m = maps_of(name).get(str(st.st_ino))
    if m and (m["size"] != st.st_size or m["mtime_ns"] != st.st_mtime_ns):
        del maps_of(name)[str(st.st_ino)]
        core.STORE.touch()
        m = None
    return st, m, m["version"] if m else "s%d-%d" % (st.st_size, st.st_mtime_ns)


@route("GET", "files/blockmap.runic")
def blockmap(call):
    path = drive.clean(call.q("path", ""))
    found = current(call.user, path)
    if found is None:
        raise ApiError(404, "not_found", "No such file")
    st, m, version = found
    return {"path": path, "size": st.st_size, "mtime": st.st_mtime, "version": version,
            "blocks": m["blocks"] if m else None}


def writable_path(name, path):
    if not path or path.split("/")[0] == drive.TRASH:
        raise ApiError(400, "bad_path", "Invalid path")
    folder = drive.parent(path)
    while folder:
        if os.path.isfile(drive.real(name, folder)):
            raise ApiError(409, "exists", "%s is a file" % folder)
        folder = drive.parent(folder)
    if os.path.isdir(drive.real(name, path)):
        raise ApiError(409, "exists", "A folder named %s is there" % drive.base(path))


@route("POST", "files/commit.runic")
def commit(call):
    body = call.json()
    path = drive.clean(body.get("path"))
    writable_path(call.user, path)
    try:
        refs = [(str(b[0]), int(b[1])) for b in body.get("blocks") or []]
        size = int(body.get("size", sum(s for _, s in refs)))
        mtime = float(body.get("mtime") or core.now())
    except (TypeError, ValueError, IndexError):
        raise ApiError(400, "bad_request", "blocks are [hash, size] pairs; size and mtime are numbers")
    if sum(s for _, s in refs) != size:
        raise ApiError(400, "bad_size", "The blocks add up to %d bytes, not %d" % (sum(s for _, s in refs), size))
    missing = [h for h, s in dict.fromkeys(refs) if not has_block(call.user, h)
               or os.path.getsize(block_path(call.user, h)) != s]
    if missing:
        raise ApiError(400, "missing_blocks", "%d blocks are missing" % len(missing), missing=missing)

    found = current(call.user, path)
    if "if_version" in body and body["if_version"] is not None:
        wanted = str(body["if_version"])
        if (found is None and wanted != "") or (found is not None and wanted != found[2]):
            raise ApiError(409, "conflict", "%s changed on the server" % drive.base(path),
                           name=drive.base(path), etag=found[2] if found else None)
    u = drive.usage(call.user)
    if u["limit"] > 0 and u["used"] + size > u["limit"]:
        raise ApiError(413, "quota_exceeded", "Not enough storage left for %s" % drive.base(path),
                       usage_state=drive.state_of(u["used"] + size, u["limit"]))

    tmp = drive.tmp_file(call.user)
    with open(tmp, "wb") as out:
        for h, _ in refs:
            with open(block_path(call.user, h), "rb") as f:
                out.write(f.read())
    os.utime(tmp, (mtime, mtime))
    if found is not None:
        vid = drive.save_version(call, call.user, path)
        events.note(call, "mass_overwrite", path, {"path": path, "version_id": vid})
    drive.write_file(call.user, path, tmp)
    st = os.stat(drive.real(call.user, path))
    version = core.new_id("fv_")
    maps_of(call.user)[str(st.st_ino)] = {"blocks": [[h, s] for h, s in refs], "version": version,
                                          "size": st.st_size, "mtime_ns": st.st_mtime_ns}
    drive.record_change(call.user, "update" if found is not None else "create", path, False)
    return {"path": path, "version": version}


@route("POST", "files/move.runic")
def move(call):
    body = call.json()
    path, new_path = drive.clean(body.get("path")), drive.clean(body.get("new_path"))
    if not path or path == drive.TRASH or new_path.split("/")[0] in ("", drive.TRASH):
        raise ApiError(400, "bad_path", "Invalid path")
    if new_path == path or new_path.startswith(path + "/"):
        raise ApiError(400, "bad_path", "Cannot move a folder into itself")
    src = drive.real(call.user, path)
    if not os.path.lexists(src):
        raise ApiError(404, "not_found", "No such file or folder")
    if not os.path.isdir(drive.real(call.user, drive.parent(new_path))):
        raise ApiError(404, "not_found", "No such folder %s" % drive.parent(new_path))
    if os.path.lexists(drive.real(call.user, new_path)):
        raise ApiError(409, "exists", "%s already exists" % drive.base(new_path))
    is_dir = os.path.isdir(src)
    os.rename(src, drive.real(call.user, new_path))
    drive.rebase_keys(drive.versions_of(call.user), path, new_path)
    sharing.rebase(call.user, path, new_path)
    drive.record_change(call.user, "move", new_path, is_dir, old_path=path)
    return {"path": new_path}
