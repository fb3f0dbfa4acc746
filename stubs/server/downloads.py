"""Stand-in server (strata_stub.py): the files the downloads manifest points at (the update's apk
and its .sig), served at the origin from DIR/downloads/NAME, outside /api as the manifest itself
is. A Range header is ignored: the whole file comes back with 200, which the app's downloader
takes as a fresh start.
"""
import os

import core
from core import ApiError, route


@route("GET", "/downloads/*", auth=False)
def download(call):
    name = call.rest
    if not name or "/" in name or "\\" in name or name in (".", ".."):
        raise ApiError(404, "not_found", "No such download")
    path = os.path.join(core.STORE.dir, "downloads", name)
    if not os.path.isfile(path):
        raise ApiError(404, "not_found", "No such download")
    return core.FileReply(path, "application/vnd.android.package-archive" if name.endswith(".apk")
                          else "application/octet-stream")
