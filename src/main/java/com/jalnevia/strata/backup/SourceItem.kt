package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import java.io.InputStream

/**
 * One backup candidate as emitted by a media source, before it's opened for copying.
 *
 * The source lists cheap metadata (path, size, mtime, file id) and only supplies [open] for
 * reading the bytes.
 *
 * [set] is the backup-set name the item belongs to.
 *
 * [path] is the item's key.
 *
 * [fileId] is the item's file identity.
 *
 * [attrs] carries optional extra JSON for the item.
 *
 * [contentHash] is an optional precomputed content hash.
 *
 * [prebuilt] is an already-built entry for the item, or null.
 *
 * [open] gives a fresh stream each call.
 */
class SourceItem(
    val set: String,
    val path: String,
    val size: Long,
    val mtime: Double,
    val fileId: String,
    val mime: String? = null,
    val attrs: JsonObject? = null,
    val contentHash: String? = null,
    val prebuilt: BackupEntry? = null,
    /** Optional thumbnail supplier, invoked lazily; null when there is none. */
    val thumbnail: (suspend () -> MediaThumbnail?)? = null,
    val open: () -> InputStream,
)
