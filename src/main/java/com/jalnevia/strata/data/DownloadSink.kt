package com.jalnevia.strata.data

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Saves a stream into the shared Downloads folder, where the user can find it: through
 * MediaStore from Android 10 on, as a plain file (storage permission) before that.
 */
object DownloadSink {
    /** What was saved: the name the file got and where it is, as the user sees it. */
    data class Saved(val displayName: String, val location: String)

    /** Below Android 10 writing to Downloads needs WRITE_EXTERNAL_STORAGE. */
    fun needsLegacyStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun mimeTypeFor(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    /** [name] in [dir], or "name (n).ext" with the first n that is free. */
    fun uniqueFile(dir: File, name: String): File {
        var file = File(dir, name)
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var n = 1
        while (file.exists()) file = File(dir, "$base (${n++})$ext")
        return file
    }

    /**
     * Copies [input] to Downloads/[name]. A known [length] (not negative) must be met, else the
     * partial file is removed and an IOException thrown.
     */
    fun save(context: Context, name: String, input: InputStream, length: Long): Saved {
        val mime = mimeTypeFor(name)
        if (needsLegacyStoragePermission()) {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Could not create $dir (storage permission)")
            val out = uniqueFile(dir, name)
            try {
                val copied = out.outputStream().use { input.copyTo(it) }
                if (length >= 0 && copied != length) throw IOException("Download of $name ended early")
            } catch (e: Exception) {
                out.delete()
                throw e
            }
            MediaScannerConnection.scanFile(context, arrayOf(out.absolutePath), arrayOf(mime), null)
            return Saved(out.name, "${Environment.DIRECTORY_DOWNLOADS}/${out.name}")
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create $name in Downloads")
        try {
            val copied = (resolver.openOutputStream(uri, "w") ?: throw IOException("Could not write $name"))
                .use { input.copyTo(it) }
            if (length >= 0 && copied != length) throw IOException("Download of $name ended early")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        // MediaStore renames on a clash ("name (1).ext"); report the name it gave.
        val saved = runCatching {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: name
        return Saved(saved, "${Environment.DIRECTORY_DOWNLOADS}/$saved")
    }
}
