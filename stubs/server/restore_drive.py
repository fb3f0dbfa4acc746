"""Stand-in server (strata_stub.py): a stored device snapshot copied into the user's drive
(backup/restore/to_drive.runic, data/StrataV13Api.kt). The copy runs as a server job on organize.py's
runner, one step a file: jobs.runic reports its progress and jobs/cancel.runic stops it before its
next file. Each entry of the chosen sets (every set when the selection is empty) is assembled from
its blocks (blocks.py) into <folder>/<set>/<path> of the drive (a folder set "folder:NAME" into
NAME), the folder being the path asked for, else a new one named after the device and the
snapshot's day. A name already taken gets a number, as an upload's would.
"""
import os

import backups
import blocks
import core
import drive
import organize
from core import ApiError, route

core.CAPABILITIES.update({"restore_to_drive"})


@route("POST", "backup/restore/to_drive.runic")
def to_drive(call):
    body = call.json()
    name = call.user
    snap = backups.book(name)["snapshots"].get(str(body.get("snapshot_id") or ""))
    if snap is None:
        raise ApiError(404, "not_found", "No such snapshot")
    if snap["status"] == "running":
        raise ApiError(409, "snapshot_running", "The snapshot is not finished yet")
    wanted = {str(s["set"]) for s in body.get("selection") or [] if isinstance(s, dict) and s.get("set")}
    entries = [e for e in backups.load_entries(name, snap["snapshot_id"]) if not wanted or e["set"] in wanted]
    if body.get("path"):
        folder = drive.clean(body["path"])
    else:
        device = backups.book(name)["devices"].get(snap["device_id"], {})
        label = "%s %s" % (device.get("name") or snap["device_id"], core.iso(snap["started_at"])[:10])
        folder = drive.unique_name(drive.drive_root(name), label.replace("/", "_"))
    if not os.path.isdir(drive.real(name, folder)):
        os.makedirs(drive.real(name, folder))
        drive.record_change(name, "create", folder, True)
    copied = [0]

    def step(entry):
        def do():
            path = drive.clean(drive.join(drive.join(folder, entry["set"].split(":", 1)[-1]), entry["path"]))
            os.makedirs(drive.real(name, drive.parent(path)), exist_ok=True)
            path = drive.join(drive.parent(path), drive.unique_name(drive.real(name, drive.parent(path)), drive.base(path)))
            tmp = drive.tmp_file(name)
            with open(tmp, "wb") as out:
                for h, _ in entry.get("blocks") or []:
                    with open(blocks.block_path(name, h), "rb") as f:
                        out.write(f.read())
            if entry.get("mtime"):
                os.utime(tmp, (entry["mtime"], entry["mtime"]))
            drive.write_file(name, path, tmp)
            drive.record_change(name, "create", path, False)
            copied[0] += 1
        return do

    def finish():
        job["result"] = {"path": folder, "files": copied[0]}
    job = organize.new_job(name, "restore_to_drive", total=len(entries))
    organize.run_job(job, [step(e) for e in entries], finish)
    return {"job_id": job["job_id"], "path": folder}
