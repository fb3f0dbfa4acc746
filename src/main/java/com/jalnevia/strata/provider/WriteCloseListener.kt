package com.jalnevia.strata.provider

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException

/** Passes the close event, with the captured state, on to the provider's close handler. */
internal class WriteCloseListener(
    val preserves: Boolean,
    val truncates: Boolean,
    val buffer: File,
    val baseLength: Long,
    val baseMtime: Long,
    val files: DriveFiles,
    val provider: StrataDocumentsProvider,
    val drive: DriveAccess,
    val path: String,
    val base: WriteBase
) : ParcelFileDescriptor.OnCloseListener {
  /**
   * The close error, null when the descriptor closed cleanly, is forwarded unchanged with every
   * captured value in constructor order.
   */
  override fun onClose(e: IOException?) = onWriteClosed(preserves, truncates, buffer, baseLength, baseMtime, files, provider, drive, path, base, e)
}

/**
 * A written descriptor was closed: failed writes and opens that kept the old bytes untouched
 * leave nothing; otherwise the buffer is recorded as a pending write and queued for upload.
 */
internal fun onWriteClosed(
    preserves: Boolean,
    truncates: Boolean,
    buffer: File,
    baseLength: Long,
    baseMtime: Long,
    files: DriveFiles,
    provider: StrataDocumentsProvider,
    drive: DriveAccess,
    path: String,
    base: WriteBase,
    failure: IOException?,
) {
    val untouched = preserves && !truncates &&
        buffer.length() == baseLength && buffer.lastModified() == baseMtime
    if (failure != null || untouched) {
        buffer.delete() // failed writes and untouched opens leave nothing
    } else {
        val writes = files.pendingWrites()
        // If the upload cannot be queued, the recorded pending write is forgotten again.
        runCatching { writes.record(path, buffer) }
        try {
            DriveUploadWorker.enqueue(
                provider.ctx, drive, buffer, path, base.version, CollisionPolicy.CONFLICT_COPY, false
            )
        } catch (e: RuntimeException) {
            runCatching { writes.forget(path, buffer) }
            throw e
        }
    }
}
