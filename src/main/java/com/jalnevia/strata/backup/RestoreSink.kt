package com.jalnevia.strata.backup

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.jalnevia.strata.data.DownloadSink
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Where a **restore** lands the files it recovers: the shared `Downloads/Strata Restore/` folder,
 * where the user can get at them.
 */
object RestoreSink {
    /** The subfolder restored files land in. */
    const val SUBFOLDER = "Strata Restore"

    /**
     * Writes one recovered file into the shared `Downloads/Strata Restore/` folder and returns the
     * user-visible path.
     *
     * Stays headless like [com.jalnevia.strata.data.DownloadSink]: no Activity, no intent chooser,
     * no UI. On MediaStore the write is staged as PENDING and published only once [write]
     * succeeds, and the row is deleted if any of that fails, so a failed restore never leaves a
     * half-written file behind.
     */
    suspend fun saveToDownloads(
        context: Context,
        name: String,
        mime: String,
        write: suspend (OutputStream) -> Unit,
    ): String {
        val resolver = context.contentResolver

        // Below Android 10 there is no MediaStore.Downloads collection, so the file is written by
        // path, which needs storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before scoped storage: write straight into the public Downloads folder.
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                SUBFOLDER,
            )
            // Checking isDirectory first keeps an existing folder from counting as a failure,
            // since mkdirs returns false when it creates nothing.
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw IOException("Could not create $dir (storage permission)")
            }
            val out = DownloadSink.uniqueFile(dir, name)
            try {
                FileOutputStream(out).use { sink -> write(sink) }
            } catch (t: Exception) {
                out.delete() // never leave a truncated restore where a user might import it
                throw t
            }
            // A file written by path is not in the media index until it is scanned. The scan runs
            // only after a complete write.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(out.absolutePath),
                arrayOf(mime),
                null,
            )
            return "Downloads/$SUBFOLDER/${out.name}"
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$SUBFOLDER")
            put(MediaStore.MediaColumns.IS_PENDING, 1) // invisible until the bytes are complete
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create $name in Downloads")

        // The try also covers opening the stream and clearing IS_PENDING, so a failure at any of
        // those steps removes the row. Catching Exception includes coroutine cancellation, so a
        // cancelled restore is cleaned up too.
        try {
            val stream = resolver.openOutputStream(uri, "w")
                ?: throw IOException("Could not write $name")
            stream.use { write(it) }

            // Only now does it appear in the shared Download folder.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (t: Exception) {
            // runCatching keeps a failed delete from replacing the original exception, which is
            // rethrown below.
            runCatching { resolver.delete(uri, null, null) } // never leave a truncated restore where a user might import it
            throw t
        }

        val savedName = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: name
        return "Downloads/$SUBFOLDER/$savedName"
    }
}
