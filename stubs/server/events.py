"""Stand-in server (strata_stub.py): account events (mass deletes and overwrites are noticed
here and can be undone), the long-held poll, backup/policy, and the documents served from DIR."""
import json
import os

import core
import drive
from core import ApiError, route

core.CAPABILITIES.add("events")

# Deletions/overwrites seen lately, per (user, kind): [(time, ref, path, device)]; in memory.
RECENT = {}


def events_of(name):
    return core.STORE.user(name).setdefault("events", [])


def add_event(name, kind, count, sample, device, data, state="open"):
    st = core.STORE.user(name)
    st["event_seq"] = st.get("event_seq", 0) + 1
    event = {"event_id": "ev_%d" % st["event_seq"], "seq": st["event_seq"], "kind": kind, "created_at": core.now(),
             "state": state, "count": count, "sample": sample[:10], "device": device, "data": data}
    events_of(name).append(event)
    return event


def note(call, kind, path, ref):
    """Counts one deletion (ref = trash id) or overwrite (ref = {path, version_id}). When
    --mass-threshold of them fall within --mass-window seconds, a mass_delete/mass_overwrite
    event opens; later ones within the window join it."""
    t, window = core.now(), core.OPTS.mass_window
    recent = [r for r in RECENT.get((call.user, kind), []) if r[0] > t - window]
    opened = next((e for e in reversed(events_of(call.user)) if e["kind"] == kind and e["state"] == "open"
                   and e["created_at"] > t - window), None)
    if opened is not None:
        opened["count"] += 1
        opened["data"]["items"].append(ref)
        if len(opened["sample"]) < 10:
            opened["sample"].append(drive.base(path))
        return
    recent.append((t, ref, path))
    if len(recent) >= core.OPTS.mass_threshold:
        add_event(call.user, kind, len(recent), [drive.base(r[2]) for r in recent], call.device(),
                  {"items": [r[1] for r in recent], "path": drive.parent(recent[0][2])})
        recent = []
    RECENT[(call.user, kind)] = recent


def event_json(e):
    return {k: e[k] for k in ("event_id", "kind", "created_at", "state", "count", "sample", "device", "data")}


@route("GET", "account/events.runic")
def account_events(call):
    state = call.q("state") or "open"
    limit = min(max(int(call.q("limit") or 50), 1), 200)
    listed = [e for e in reversed(events_of(call.user)) if state == "all" or e["state"] == state]
    return {"events": [event_json(e) for e in listed[:limit]],
            "event_cursor": str(core.STORE.user(call.user).get("event_seq", 0))}


@route("GET", "events/poll.runic")
def poll(call):
    """Held up to wait seconds (at most 25) until the drive cursor or the event cursor moves."""
    st = core.STORE.user(call.user)
    try:
        drive_cursor = int(call.q("drive_cursor")) if call.q("drive_cursor") else None
        event_cursor = int(call.q("event_cursor")) if call.q("event_cursor") else None
        wait = min(max(int(call.q("wait") or 0), 0), 25)
    except ValueError:
        raise ApiError(400, "bad_cursor", "Cursors and wait are numbers")
    pim_token = call.q("pim_token")  # "latest" asks only for the current token (pim.py)

    def pim_moved():
        return pim_token not in (None, "latest") and str(st.get("pim_seq", 0)) != pim_token

    def moved():
        return (drive_cursor is not None and st.get("change_seq", 0) > drive_cursor) or \
               (event_cursor is not None and st.get("event_seq", 0) > event_cursor) or pim_moved()

    deadline = core.now() + wait
    while not moved() and deadline > core.now():
        core.STORE.changed.wait(deadline - core.now())
    new = [event_json(e) for e in events_of(call.user) if event_cursor is not None and e["seq"] > event_cursor]
    answer = {"drive": {"cursor": st.get("change_seq", 0),
                        "changed": drive_cursor is not None and st.get("change_seq", 0) > drive_cursor},
              # backups (finished snapshots) join when that area's routes do.
              "events": new, "event_cursor": str(st.get("event_seq", 0)), "backups": []}
    if pim_token is not None:
        answer["pim"] = {"token": str(st.get("pim_seq", 0)), "changed": pim_moved()}
    return answer


@route("POST", "account/events/resolve.runic")
def resolve(call):
    body = call.json()
    event = next((e for e in events_of(call.user) if e["event_id"] == body.get("event_id")), None)
    if event is None:
        raise ApiError(404, "not_found", "No such event")
    if body.get("action") not in ("keep", "restore"):
        raise ApiError(400, "bad_action", "action is keep or restore")
    if event["state"] != "open":
        raise ApiError(409, "already_resolved", "This event was already answered (%s)" % event["state"])
    restored, conflicts = 0, []
    if body["action"] == "keep":
        event["state"] = "kept"
    else:
        if event["kind"] == "mass_delete":
            for tid in event["data"]["items"]:
                if tid in drive.trash_index(call.user):
                    final, wanted = drive.restore_from_trash(call.user, tid)
                    restored += 1
                    if final != wanted:
                        conflicts.append({"wanted": wanted, "path": final})
        elif event["kind"] == "mass_overwrite":
            done = set()
            for ref in event["data"]["items"]:  # the first version kept per path is the one before
                if ref["path"] not in done:
                    done.add(ref["path"])
                    drive.restore_version(call, call.user, ref["path"], ref["version_id"], False)
                    restored += 1
        else:
            raise ApiError(400, "bad_action", "Only mass changes can be restored")
        event["state"] = "restored"
        add_event(call.user, "restore_done", restored, [], call.device(),
                  {"path": event["data"].get("path", ""), "event_id": event["event_id"]}, state="done")
    return {"state": event["state"], "restored": restored, "conflicts": conflicts}


@route("GET", "backup/policy.runic")
def backup_policy(call):
    return {"contract": "1.3", "capabilities": sorted(core.CAPABILITIES)}


def document(file_name):
    path = os.path.join(core.STORE.dir, file_name)
    if not os.path.isfile(path):
        raise ApiError(404, "no_document", "%s is not in the data folder" % file_name)
    with open(path, "rb") as f:
        data = f.read()
    json.loads(data)  # served only when it is JSON
    return core.Reply(200, data)


@route("GET", "client/config.runic", auth=False)
def client_config(call):
    """DIR/client-config.json, as is."""
    return document("client-config.json")


@route("GET", "/downloads/manifest.v1.json", auth=False)
def downloads_manifest(call):
    """DIR/downloads-manifest.json, at the server's origin (outside /api) as the app asks."""
    return document("downloads-manifest.json")
