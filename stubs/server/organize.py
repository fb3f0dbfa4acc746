"""Stand-in server (strata_stub.py): Organize over the user's drive (drive.py's storage), and the
server jobs it runs. A plan sorts a folder's files by type and year (Photos/2024, Documents/2023
...), prefixes names with their date ("2024-05-01 IMG_1.jpg") and finds duplicates by identical
content; it has no naming helper, so an instruction changes nothing. Apply moves, renames and
trashes the chosen files; undo puts them back until --undo-window seconds after apply.
Plan, apply and undo each run as a job in a thread; organize/run.runic and jobs.runic report it.
"""
import hashlib
import mimetypes
import os
import re
import threading
import time

import core
import drive
import sharing
from core import ApiError, route

core.CAPABILITIES.update({"organize", "jobs"})

TYPES = [("image/", "Photos"), ("video/", "Videos"), ("audio/", "Music"), ("text/", "Documents")]
DOCUMENTS = ("pdf", "msword", "officedocument", "opendocument", "rtf")
ARCHIVES = ("zip", "tar", "gzip", "7z", "rar")
DATED = re.compile(r"^\d{4}-\d{2}-\d{2}")


# ---- jobs ----

def jobs_of(name):
    return core.STORE.user(name).setdefault("jobs", {})


def new_job(name, kind, total=0):
    job = {"job_id": core.new_id("job_"), "kind": kind, "state": "queued", "done": 0, "total": total,
           "created_at": core.iso(core.now()), "updated_at": core.iso(core.now()), "finished_at": None,
           "result": None, "error": None}
    jobs_of(name)[job["job_id"]] = job
    return job


def job_json(job):
    return {k: v for k, v in job.items() if v is not None}


def finish_job(job, state, error=None):
    if job["state"] != "cancelled":
        job["state"] = state
    job["error"] = error
    job["updated_at"] = job["finished_at"] = core.iso(core.now())


def run_job(job, steps, finish):
    """Runs each step of steps (a list of callables) under the lock, then finish(); a cancelled
    job stops before its next step, a failed one after the step that failed."""
    def work():
        error = None
        try:
            for step in steps:
                with core.STORE.lock:
                    if job["state"] == "cancelled":
                        break
                    job["state"] = "running"
                    step()
                    job["done"] += 1
                    job["updated_at"] = core.iso(core.now())
                    core.STORE.save()
        except Exception as e:  # a fault in the stand-in itself; what was done stays done
            error = {"code": "server_error", "message": str(e)}
        with core.STORE.lock:
            finish()
            finish_job(job, "failed" if error else "done", error)
            core.STORE.save()
    threading.Thread(target=work, daemon=True).start()


@route("GET", "jobs.runic")
def jobs(call):
    if call.q("job_id"):
        job = jobs_of(call.user).get(call.q("job_id"))
        if job is None:
            raise ApiError(404, "not_found", "No such job")
        return {"job": job_json(job)}
    return {"jobs": [job_json(j) for j in sorted(jobs_of(call.user).values(), key=lambda j: j["created_at"],
                                                      reverse=True)]}


@route("POST", "jobs/cancel.runic")
def cancel(call):
    job = jobs_of(call.user).get(call.json().get("job_id"))
    if job is None:
        raise ApiError(404, "not_found", "No such job")
    if job["state"] in ("queued", "running"):
        job["state"] = "cancelled"
        job["updated_at"] = job["finished_at"] = core.iso(core.now())
    return {"job": job_json(job)}


# ---- the plan ----

def kind_of(filename):
    mime = mimetypes.guess_type(filename)[0] or ""
    for prefix, folder in TYPES:
        if mime.startswith(prefix):
            return folder
    if any(d in mime for d in DOCUMENTS):
        return "Documents"
    if any(a in mime for a in ARCHIVES):
        return "Archives"
    return "Other"


def considered(name, scope, recursive):
    """[(path, mtime, size)] of the files planned over, and how many files were left out."""
    root = drive.real(name, scope)
    files, left_out = [], 0
    for n in sorted(os.listdir(root)):
        p = os.path.join(root, n)
        if not scope and n == drive.TRASH:
            continue
        if os.path.isdir(p):
            if recursive:
                inner, more = considered(name, drive.join(scope, n), True)
                files, left_out = files + inner, left_out + more
            else:
                left_out += drive.tree_size(p)[1]
        else:
            st = os.stat(p)
            files.append((drive.join(scope, n), st.st_mtime, st.st_size))
    return files, left_out


def digest(name, path):
    h = hashlib.sha256()
    with open(drive.real(name, path), "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            h.update(chunk)
    return h.hexdigest()


def make_plan(name, scope, recursive, sort, rename, duplicates, instruction):
    files, left_out = considered(name, scope, recursive)
    ops, trashed = [], set()
    if duplicates:
        by_content = {}
        for path, mtime, size in files:
            by_content.setdefault(digest(name, path), []).append((mtime, path, size))
        for same in by_content.values():
            keep = min(same)[1]
            for _, path, size in sorted(same):
                if path != keep:
                    trashed.add(path)
                    ops.append({"kind": "trash", "path": path, "size": size, "duplicate_of": keep,
                                "selected": False, "reason": "Same content as %s" % drive.base(keep)})
    taken = {p for p, _, _ in files}
    for path, mtime, size in files:
        if path in trashed:
            continue
        old_name, day = drive.base(path), time.gmtime(mtime)
        folder = drive.join(scope, "%s/%d" % (kind_of(old_name), day.tm_year)) if sort else drive.parent(path)
        new_name = old_name
        if rename and not DATED.match(old_name):
            new_name = time.strftime("%Y-%m-%d ", day) + old_name
        if drive.join(folder, new_name) == path:
            continue
        stem, ext = os.path.splitext(new_name)
        n = 1
        while drive.join(folder, new_name) in taken or os.path.lexists(drive.real(name, drive.join(folder, new_name))):
            new_name, n = "%s (%d)%s" % (stem, n, ext), n + 1
        taken.add(drive.join(folder, new_name))
        moved = folder != drive.parent(path)
        reasons = ["%s from %d" % (kind_of(old_name), day.tm_year)] if moved else []
        if new_name != old_name:
            reasons.append("named by its date")
        ops.append({"kind": "move", "path": path, "to": drive.join(folder, new_name), "name": old_name,
                    "new_name": new_name, "folder": folder, "new_folder": not os.path.isdir(drive.real(name, folder)),
                    "moved": moved, "renamed": new_name != old_name, "size": size, "selected": True,
                    "reason": ", ".join(reasons)})
    for i, op in enumerate(ops):
        op.setdefault("name", drive.base(op["path"]))
        op.update(op_id="op_%d" % (i + 1), by="rules")
    moves = [op for op in ops if op["kind"] == "move"]
    dups = [op for op in ops if op["kind"] == "trash"]
    scriber = {"state": "off"}
    if instruction:
        scriber = {"state": "unavailable",
                   "message": "This server cannot follow instructions; the plan uses its plain rules"}
    return {"revision": 1, "path": scope, "recursive": recursive, "files": len(files), "not_considered": left_out,
            "scriber": scriber, "ops": ops,
            "summary": {"changes": len(ops), "moves": sum(op["moved"] for op in moves),
                        "renames": sum(op["renamed"] for op in moves),
                        "new_folders": len({op["folder"] for op in moves if op["new_folder"]}),
                        "duplicates": len(dups), "duplicate_bytes": sum(op["size"] for op in dups)}}


# ---- runs ----

def runs_of(name):
    return core.STORE.user(name).setdefault("organize_runs", {})


def find_run(call, run_id):
    run = runs_of(call.user).get(run_id or "")
    if run is None:
        raise ApiError(404, "not_found", "No such organize run")
    return run


def can_undo(run):
    return run["state"] == "applied" and bool(run["journal"]) and core.now() < run["undo_until"]


def run_json(run):
    out = {k: run[k] for k in ("run_id", "state", "path", "created_at", "applied_at", "undo_until", "result")}
    out["summary"] = run["plan"]["summary"] if run["plan"] else {}
    out["can_undo"] = can_undo(run)
    return out


@route("POST", "organize/plan.runic")
def plan(call):
    body = call.json()
    scope = drive.clean(body.get("path"))
    if not os.path.isdir(drive.real(call.user, scope)) or scope.split("/")[0] == drive.TRASH:
        raise ApiError(404, "not_found", "No such folder")
    job = new_job(call.user, "organize_plan", total=1)
    run = {"run_id": core.new_id("run_"), "state": "planning", "path": scope, "created_at": core.now(),
           "applied_at": None, "undo_until": None, "result": {}, "plan": None, "job_id": job["job_id"],
           "journal": [], "folders": []}
    runs_of(call.user)[run["run_id"]] = run

    def make():
        run["plan"] = make_plan(call.user, scope, bool(body.get("recursive")), bool(body.get("sort")),
                                bool(body.get("rename")), bool(body.get("duplicates")),
                                (body.get("instruction") or "").strip())

    def finish():
        run["state"] = "planned" if run["plan"] is not None else "failed"
    run_job(job, [make], finish)
    return {"run_id": run["run_id"], "job_id": job["job_id"], "job": job_json(job)}


@route("GET", "organize/run.runic")
def run_snapshot(call):
    run = find_run(call, call.q("run_id"))
    out = {"run": run_json(run)}
    if run["plan"]:
        out["plan"] = run["plan"]
    job = jobs_of(call.user).get(run["job_id"])
    if job:
        out["job"] = job_json(job)
    return out


@route("GET", "organize/runs.runic")
def runs(call):
    return {"runs": [run_json(r) for r in sorted(runs_of(call.user).values(), key=lambda r: -r["created_at"])]}


def make_folders(name, run, folder):
    """Creates folder and its missing parents, noting each in the run for undo."""
    missing = []
    while folder and not os.path.isdir(drive.real(name, folder)):
        missing.insert(0, folder)
        folder = drive.parent(folder)
    for f in missing:
        os.mkdir(drive.real(name, f))
        drive.record_change(name, "create", f, True)
        run["folders"].append(f)
        run["result"]["folders_created"] += 1


def move(name, src, dst):
    is_dir = os.path.isdir(drive.real(name, src))
    os.rename(drive.real(name, src), drive.real(name, dst))
    drive.rebase_keys(drive.versions_of(name), src, dst)
    sharing.rebase(name, src, dst)
    drive.record_change(name, "move", dst, is_dir, old_path=src)


@route("POST", "organize/apply.runic")
def apply(call):
    body = call.json()
    run = find_run(call, body.get("run_id"))
    if run["state"] != "planned":
        raise ApiError(409, "run_state", "This run is %s, not ready to apply" % run["state"])
    wanted = {o.get("op_id"): o.get("to") for o in body.get("ops") or [] if isinstance(o, dict)}
    chosen = [op for op in run["plan"]["ops"] if op["op_id"] in wanted]
    name, result = call.user, {"applied": 0, "moved": 0, "trashed": 0, "renumbered": 0, "skipped": 0,
                               "folders_created": 0}
    run["result"] = result

    def step(op):
        def do():
            src = op["path"]
            if not os.path.isfile(drive.real(name, src)):
                result["skipped"] += 1
                return
            if op["kind"] == "trash":
                run["journal"].append({"op_id": op["op_id"], "trash_id": drive.move_to_trash(call, src), "from": src})
                result["trashed"] += 1
            else:
                to = drive.clean(wanted[op["op_id"]] or op["to"])
                make_folders(name, run, drive.parent(to))
                final = drive.join(drive.parent(to), drive.unique_name(drive.real(name, drive.parent(to)), drive.base(to)))
                if final != to:
                    result["renumbered"] += 1
                move(name, src, final)
                run["journal"].append({"op_id": op["op_id"], "from": src, "to": final})
                result["moved"] += 1
            result["applied"] += 1
        return do

    def finish():
        run["state"], run["applied_at"] = "applied", core.now()
        run["undo_until"] = run["applied_at"] + core.OPTS.undo_window
    job = new_job(name, "organize_apply", total=len(chosen))
    run["state"], run["job_id"] = "applying", job["job_id"]
    run_job(job, [step(op) for op in chosen], finish)
    return {"run_id": run["run_id"], "job_id": job["job_id"], "job": job_json(job)}


@route("POST", "organize/undo.runic")
def undo(call):
    run = find_run(call, call.json().get("run_id"))
    if run["state"] != "applied" or not run["journal"]:
        raise ApiError(409, "run_state", "This run is %s; there is nothing to undo" % run["state"])
    if core.now() >= run["undo_until"]:
        raise ApiError(409, "undo_expired", "The time to undo this run has passed")
    name, counts = call.user, {"undone": 0, "skipped": 0}
    run["result"]["undo"] = counts

    def step(entry):
        def do():
            if "trash_id" in entry:
                back = entry["trash_id"] in drive.trash_index(name)
                if back:
                    drive.restore_from_trash(name, entry["trash_id"])
            else:
                back = os.path.isfile(drive.real(name, entry["to"])) and not os.path.lexists(
                    drive.real(name, entry["from"]))
                if back:
                    os.makedirs(drive.real(name, drive.parent(entry["from"])), exist_ok=True)
                    move(name, entry["to"], entry["from"])
            counts["undone" if back else "skipped"] += 1
        return do

    def finish():
        for folder in reversed(run["folders"]):
            p = drive.real(name, folder)
            if os.path.isdir(p) and not os.listdir(p):
                os.rmdir(p)
                drive.record_change(name, "delete", folder, True)
        run["state"] = "undone"
    job = new_job(name, "organize_undo", total=len(run["journal"]))
    run["state"], run["job_id"] = "undoing", job["job_id"]
    run_job(job, [step(e) for e in reversed(run["journal"])], finish)
    return {"run_id": run["run_id"], "job_id": job["job_id"], "job": job_json(job)}
