"""Stand-in server (strata_stub.py): each user's drive, stored as plain files under
DIR/users/NAME/drive (the trash is its .trash folder), with file versions, storage usage and the
change feed. Paths on the wire are slash-separated and relative to the drive root ("" = root).
"""
import mimetypes
import os
import re
import shutil

import core
import events
import sharing
from core import ApiError, route

TRASH = ".trash"
TRASH_RETENTION = 30 * 86400

# Change rows carry file moves as their own rows when asked with v=2; the feed is what a long
# held request waits on (push).
core.CAPABILITIES.update({"move_rows", "push", "usage"})


# ---- paths ----

def clean(path):
    parts = [p for p in (path or "").replace("\\", "/").split("/") if p]
    if any(p in (".", "..") for p in parts):
        raise ApiError(400, "bad_path", "Invalid path")
    return "/".join(parts)


def drive_root(name):
    root = core.STORE.user_dir(name, "drive")
    os.makedirs(root, exist_ok=True)
    return root


def real(name, path):
    return os.path.join(drive_root(name), *path.split("/")) if path else drive_root(name)


def parent(path):
    return path.rsplit("/", 1)[0] if "/" in path else ""


def join(folder, name):
    return folder + "/" + name if folder else name


def base(path):
    return path.rsplit("/", 1)[-1]


def unique_name(folder_dir, name):
    """name, or "stem (N).ext" when name is taken in folder_dir."""
    if not os.path.lexists(os.path.join(folder_dir, name)):
        return name
    stem, ext = os.path.splitext(name)
    n = 1
    while os.path.lexists(os.path.join(folder_dir, "%s (%d)%s" % (stem, n, ext))):
        n += 1
    return "%s (%d)%s" % (stem, n, ext)


def tree_size(p):
    if not os.path.isdir(p):
        return os.path.getsize(p), 1
    size = files = 0
    for dirpath, _, names in os.walk(p):
        for n in names:
            size += os.path.getsize(os.path.join(dirpath, n))
            files += 1
    return size, files


def remove(p):
    if os.path.isdir(p):
        shutil.rmtree(p)
    else:
        os.remove(p)


def rebase_keys(mapping, old, new):
    for k in list(mapping):
        if k == old or k.startswith(old + "/"):
            mapping[new + k[len(old):]] = mapping.pop(k)


def readable(call, owner):
    """Whose drive a read goes to: the caller's own, or owner's where a share allows it."""
    path = clean(call.q("path", ""))
    if not owner or owner == call.user:
        return call.user, path
    if sharing.permission(owner, path, call.user) is None:
        raise ApiError(403, "forbidden", "That is not shared with you")
    return owner, path


def entry(folder_dir, n):
    st = os.stat(os.path.join(folder_dir, n))
    is_dir = os.path.isdir(os.path.join(folder_dir, n))
    return {"name": n, "is_dir": is_dir, "size": 0 if is_dir else st.st_size,
            "updated": st.st_mtime, "mtime": st.st_mtime}


# ---- change feed ----

def record_change(name, action, path, is_dir, old_path=None):
    """action: create, update, delete, or move (old_path -> path)."""
    st = core.STORE.user(name)
    st["change_seq"] = st.get("change_seq", 0) + 1
    row = {"id": st["change_seq"], "action": action, "path": path, "is_dir": is_dir, "timestamp": core.now()}
    if old_path is not None:
        row["old_path"] = old_path
    st.setdefault("changes", []).append(row)


@route("GET", "files/changes.runic")
def changes(call):
    st = core.STORE.user(call.user)
    cursor = call.q("cursor")
    if cursor == "latest":
        return {"cursor": st.get("change_seq", 0), "changes": [], "more": False}
    try:
        start = int(cursor or 0)
        limit = min(max(int(call.q("limit") or 1000), 1), 1000)
        wait = min(max(int(call.q("wait") or 0), 0), 25)
    except ValueError:
        raise ApiError(400, "bad_cursor", "cursor, limit and wait are numbers")
    deadline = core.now() + wait
    while st.get("change_seq", 0) <= start and deadline > core.now():
        core.STORE.changed.wait(deadline - core.now())
    rows = [r for r in st.get("changes", []) if r["id"] > start]
    page = rows[:limit]
    out = []
    for r in page:
        if r["action"] == "move" and call.q("v") != "2":
            plain = {k: v for k, v in r.items() if k != "old_path"}
            out.append(dict(plain, action="delete", path=r["old_path"]))
            out.append(dict(plain, action="create"))
        else:
            out.append(r)
    return {"cursor": page[-1]["id"] if page else st.get("change_seq", 0), "changes": out,
            "more": len(rows) > limit}


# ---- versions ----

def versions_of(name):
    return core.STORE.user(name).setdefault("versions", {})


def save_version(call, name, path):
    """Keeps the current content of path as a version before it is replaced."""
    vdir = core.STORE.user_dir(name, "versions")
    os.makedirs(vdir, exist_ok=True)
    vid = core.new_id("ver_")
    src = real(name, path)
    shutil.copyfile(src, os.path.join(vdir, vid))
    st = os.stat(src)
    chain = versions_of(name).setdefault(path, [])
    number = 1 + max([int(v["version"]) for v in chain] or [0])
    chain.append({"version_id": vid, "version": str(number), "size": st.st_size, "mtime": st.st_mtime,
                  "created_at": core.now(), "by": call.device()})
    return vid


def drop_versions(name, path):
    vs = versions_of(name)
    for k in list(vs):
        if k == path or k.startswith(path + "/"):
            for v in vs.pop(k):
                os.remove(core.STORE.user_dir(name, "versions", v["version_id"]))


def write_file(name, path, data_path):
    """Moves the finished file data_path into place at path."""
    os.makedirs(os.path.dirname(real(name, path)), exist_ok=True)
    os.replace(data_path, real(name, path))


def tmp_file(name):
    d = core.STORE.user_dir(name, "tmp")
    os.makedirs(d, exist_ok=True)
    return os.path.join(d, core.new_id("part_"))


def restore_version(call, name, path, version_id, as_copy):
    chain = versions_of(name).get(path, [])
    v = next((v for v in chain if v["version_id"] == version_id), None)
    if v is None:
        raise ApiError(404, "not_found", "No such version")
    tmp = tmp_file(name)
    shutil.copyfile(core.STORE.user_dir(name, "versions", version_id), tmp)
    if as_copy:
        stem, ext = os.path.splitext(base(path))
        target = join(parent(path), unique_name(real(name, parent(path)), "%s (version %s)%s" % (stem, v["version"], ext)))
        write_file(name, target, tmp)
        record_change(name, "create", target, False)
        return target
    existed = os.path.isfile(real(name, path))
    if existed:
        save_version(call, name, path)
    write_file(name, path, tmp)
    record_change(name, "update" if existed else "create", path, False)
    return path


@route("GET", "files/versions.runic")
def versions(call):
    path = clean(call.q("path", ""))
    f = real(call.user, path)
    if not path or not os.path.isfile(f):
        raise ApiError(404, "not_found", "No such file")
    st = os.stat(f)
    listed = sorted(versions_of(call.user).get(path, []), key=lambda v: -int(v["version"]))
    return {"path": path, "current": {"size": st.st_size, "mtime": st.st_mtime}, "versions": listed}


@route("POST", "files/versions/restore.runic")
def versions_restore(call):
    body = call.json()
    path = clean(body.get("path"))
    return {"path": restore_version(call, call.user, path, body.get("version_id"), bool(body.get("as_copy")))}


# ---- storage usage ----

def state_of(used, limit, warning=0.80, critical=0.95):
    if limit <= 0:
        return "ok"
    if used > limit:
        return "over"
    if used >= limit:
        return "full"
    if used >= limit * critical:
        return "critical"
    return "warning" if used >= limit * warning else "ok"


def usage(name):
    root = drive_root(name)
    drive_bytes = trash_bytes = 0
    for dirpath, _, names in os.walk(root):
        rel = os.path.relpath(dirpath, root).replace(os.sep, "/")
        in_trash = rel == TRASH or rel.startswith(TRASH + "/")
        for n in names:
            size = os.path.getsize(os.path.join(dirpath, n))
            if in_trash:
                trash_bytes += size
            else:
                drive_bytes += size
    versions_bytes = sum(v["size"] for chain in versions_of(name).values() for v in chain)
    backups, devices = 0, []
    for hook in core.USAGE_HOOKS:
        b, d = hook(name)
        backups, devices = backups + b, devices + d
    used = drive_bytes + trash_bytes + versions_bytes + backups
    limit = core.OPTS.quota
    return {"limit": limit, "used": used, "state": state_of(used, limit),
            "thresholds": {"warning": 0.80, "critical": 0.95},
            "breakdown": {"drive": drive_bytes, "device_backups": backups, "versions": versions_bytes,
                          "trash": trash_bytes},
            "devices": devices,
            "cleanup": {"trash_bytes": trash_bytes, "versions_bytes": versions_bytes, "stale_devices": []}}


@route("GET", "storage/usage.runic")
def storage_usage(call):
    return usage(call.user)


# ---- folders and files ----

@route("GET", "list.runic")
def list_folder(call):
    name, path = readable(call, call.q("owner"))
    d = real(name, path)
    if not os.path.isdir(d):
        raise ApiError(404, "not_found", "No such folder")
    return {"path": path, "files": [entry(d, n) for n in sorted(os.listdir(d))]}


@route("GET", "search.runic")
def search(call):
    q = (call.q("q") or "").lower()
    root = drive_root(call.user)
    results = []
    for dirpath, dirs, names in os.walk(root):
        rel = os.path.relpath(dirpath, root).replace(os.sep, "/")
        rel = "" if rel == "." else rel
        if rel == "":
            dirs[:] = [d for d in dirs if d != TRASH]
        for n in dirs + names:
            if q and q in n.lower():
                row = entry(dirpath, n)
                results.append(dict(row, name=join(rel, n)))
    return {"results": results}


@route("POST", "create_folder.runic")
def create_folder(call):
    path = clean(call.json().get("path"))
    if not path:
        raise ApiError(400, "bad_path", "Name the folder")
    if os.path.lexists(real(call.user, path)):
        raise ApiError(409, "exists", "%s already exists" % base(path))
    os.makedirs(real(call.user, path))
    record_change(call.user, "create", path, True)
    return {"message": "Folder created", "path": path}


def multipart_file(call):
    """(filename, bytes) of the first multipart part that carries a file name."""
    m = re.search(r'boundary="?([^";]+)"?', call.header("Content-Type") or "")
    if not m:
        raise ApiError(400, "bad_upload", "Expected a multipart upload")
    for part in call.body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        found = re.search(r'filename="([^"]*)"', head.decode("utf-8", "replace"))
        if found:
            # OkHttp writes a quote and line breaks in a file name as %22, %0A and %0D.
            filename = found.group(1).replace("%22", '"').replace("%0A", "\n").replace("%0D", "\r")
            return filename, data[:-2] if data.endswith(b"\r\n") else data
    raise ApiError(400, "bad_upload", "The upload has no file part")


@route("POST", "upload.runic")
def upload(call):
    folder = clean(call.q("path", ""))
    filename, data = multipart_file(call)
    filename = base(filename.replace("\\", "/")).strip()
    if filename in ("", ".", "..") or (not folder and filename == TRASH):
        raise ApiError(400, "bad_name", "Invalid file name")
    path = join(folder, filename)
    target = real(call.user, path)
    if os.path.isdir(target):
        raise ApiError(409, "exists", "A folder named %s is there" % filename)
    u = usage(call.user)
    if u["limit"] > 0 and u["used"] + len(data) > u["limit"]:
        raise ApiError(413, "quota_exceeded", "Not enough storage left for %s" % filename,
                       usage_state=state_of(u["used"] + len(data), u["limit"]))
    existed = os.path.isfile(target)
    if existed:
        vid = save_version(call, call.user, path)
        events.note(call, "mass_overwrite", path, {"path": path, "version_id": vid})
    tmp = tmp_file(call.user)
    with open(tmp, "wb") as f:
        f.write(data)
    write_file(call.user, path, tmp)
    record_change(call.user, "update" if existed else "create", path, False)
    return {"message": "Uploaded", "path": path, "size": len(data)}


@route("GET", "download.runic")
def download(call):
    name, path = readable(call, call.q("owner"))
    f = real(name, path)
    if not path or not os.path.isfile(f):
        raise ApiError(404, "not_found", "No such file")
    return core.FileReply(f, mimetypes.guess_type(f)[0] or "application/octet-stream")


@route("POST", "rename.runic")
def rename(call):
    body = call.json()
    path = clean(body.get("path"))
    new_name = (body.get("new_name") or "").strip()
    if not path or path == TRASH or new_name in ("", ".", "..") or "/" in new_name or "\\" in new_name:
        raise ApiError(400, "bad_name", "Invalid name")
    src = real(call.user, path)
    if not os.path.lexists(src):
        raise ApiError(404, "not_found", "No such file or folder")
    new_path = join(parent(path), new_name)
    if new_path == path:
        return {"message": "Renamed", "path": path}
    if os.path.lexists(real(call.user, new_path)):
        raise ApiError(409, "exists", "%s already exists" % new_name)
    is_dir = os.path.isdir(src)
    os.rename(src, real(call.user, new_path))
    rebase_keys(versions_of(call.user), path, new_path)
    sharing.rebase(call.user, path, new_path)
    record_change(call.user, "move", new_path, is_dir, old_path=path)
    return {"message": "Renamed", "path": new_path}


# ---- trash ----

def trash_index(name):
    return core.STORE.user(name).setdefault("trash", {})


def move_to_trash(call, path):
    name = call.user
    if not path or path == TRASH or path.startswith(TRASH + "/"):
        raise ApiError(400, "bad_path", "That cannot go to the trash")
    src = real(name, path)
    if not os.path.lexists(src):
        raise ApiError(404, "not_found", "No such file or folder")
    tdir = real(name, TRASH)
    os.makedirs(tdir, exist_ok=True)
    is_dir = os.path.isdir(src)
    size, files = tree_size(src)
    tname = unique_name(tdir, base(path))
    os.rename(src, os.path.join(tdir, tname))
    tid = core.new_id("tr_")
    trash_index(name)[tid] = {"trash_id": tid, "name": base(path), "trash_name": tname, "original_path": path,
                              "is_dir": is_dir, "size": size, "files": files, "deleted_at": core.now(),
                              "purge_at": core.now() + TRASH_RETENTION, "deleted_by": call.device()}
    record_change(name, "delete", path, is_dir)
    events.note(call, "mass_delete", path, tid)
    return tid


def restore_from_trash(name, tid, to=None):
    """Puts a trash item back (in its old folder, or in folder to); returns (path, wanted path)."""
    item = trash_index(name)[tid]
    folder = clean(to) if to else parent(item["original_path"])
    folder_dir = real(name, folder)
    if os.path.exists(folder_dir) and not os.path.isdir(folder_dir):
        raise ApiError(409, "exists", "%s is a file" % folder)
    os.makedirs(folder_dir, exist_ok=True)
    final = join(folder, unique_name(folder_dir, item["name"]))
    os.rename(real(name, TRASH + "/" + item["trash_name"]), real(name, final))
    del trash_index(name)[tid]
    record_change(name, "create", final, item["is_dir"])
    return final, join(folder, item["name"])


def purge(name, tid):
    item = trash_index(name).pop(tid)
    p = real(name, TRASH + "/" + item["trash_name"])
    if os.path.lexists(p):
        remove(p)
    if not os.path.lexists(real(name, item["original_path"])):
        drop_versions(name, item["original_path"])
    return item["size"]


def purge_expired(name):
    for tid, item in list(trash_index(name).items()):
        if item["purge_at"] < core.now():
            purge(name, tid)
            core.STORE.touch()


def by_trash_name(name, trash_name):
    return next((tid for tid, i in trash_index(name).items() if i["trash_name"] == trash_name), None)


@route("GET", "trash.runic")
def trash_list(call):
    """The typed page (items, total) and the older plain listing (files) in one answer."""
    purge_expired(call.user)
    items = sorted(trash_index(call.user).values(), key=lambda i: -i["deleted_at"])
    offset = int(call.q("offset") or 0)
    page = items[offset:offset + int(call.q("limit") or 1000)]
    typed = [{k: i[k] for k in ("trash_id", "name", "original_path", "is_dir", "size", "files", "deleted_at",
                                "purge_at", "deleted_by")} for i in page]
    for row, i in zip(typed, page):
        row["trash_path"] = TRASH + "/" + i["trash_name"]
    files = [{"name": i["trash_name"], "path": TRASH + "/" + i["trash_name"], "trash_id": i["trash_id"],
              "is_dir": i["is_dir"], "size": i["size"], "mtime": i["deleted_at"], "updated": i["deleted_at"]}
             for i in page]
    return {"items": typed, "total": len(items), "files": files}


@route("POST", "trash.runic")
def trash_post(call):
    body = call.json()
    path = clean(body.get("path"))
    if body.get("restore"):
        tid = by_trash_name(call.user, path[len(TRASH) + 1:] if path.startswith(TRASH + "/") else path)
        if tid is None:
            raise ApiError(404, "not_found", "That is not in the trash")
        final, _ = restore_from_trash(call.user, tid)
        return {"message": "Restored to %s" % final, "path": final}
    move_to_trash(call, path)
    return {"message": "Moved to trash"}


@route("POST", "trash/restore.runic")
def trash_restore(call):
    body = call.json()
    restored, conflicts, missing = [], [], []
    for tid in body.get("trash_ids") or []:
        if tid not in trash_index(call.user):
            missing.append(tid)
            continue
        final, wanted = restore_from_trash(call.user, tid, body.get("to"))
        restored.append({"trash_id": tid, "path": final})
        if final != wanted:
            conflicts.append({"wanted": wanted, "path": final})
    return {"restored": restored, "conflicts": conflicts, "missing": missing}


@route("POST", "trash/purge.runic")
def trash_purge(call):
    ids = [t for t in call.json().get("trash_ids") or [] if t in trash_index(call.user)]
    freed = sum(purge(call.user, t) for t in ids)
    return {"purged": ids, "freed_bytes": freed}


@route("POST", "trash/empty.runic")
def trash_empty(call):
    ids = list(trash_index(call.user))
    return {"purged": len(ids), "freed_bytes": sum(purge(call.user, t) for t in ids)}


@route("POST", "delete.runic")
def delete(call):
    """Deletes for good: a trash item (".trash/NAME") or a live file or folder."""
    path = clean(call.json().get("path"))
    if path.startswith(TRASH + "/"):
        tid = by_trash_name(call.user, path[len(TRASH) + 1:])
        if tid is not None:
            return {"message": "Deleted", "freed_bytes": purge(call.user, tid)}
    p = real(call.user, path)
    if not path or path == TRASH or not os.path.lexists(p):
        raise ApiError(404, "not_found", "No such file or folder")
    is_dir = os.path.isdir(p)
    freed = tree_size(p)[0]
    remove(p)
    if not path.startswith(TRASH + "/"):
        drop_versions(call.user, path)
        record_change(call.user, "delete", path, is_dir)
    return {"message": "Deleted", "freed_bytes": freed}
