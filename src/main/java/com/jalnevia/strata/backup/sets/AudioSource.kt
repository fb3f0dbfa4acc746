/*
 * Queries MediaStore's external audio collection on the IO dispatcher, ordered by ID, and turns
 * each row whose folder passes AudioFolders into a SourceItem. On Android Q and later the folder
 * comes from RELATIVE_PATH and pending rows are skipped. Earlier versions derive it from the
 * absolute DATA path via PhotosSource.legacyRelativePath. Each item's stream opens through the
 * content resolver only when its open lambda is called.
 */
package com.jalnevia.strata.backup.sets

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore

import com.google.gson.JsonObject
import com.jalnevia.strata.backup.AudioFolders
import com.jalnevia.strata.backup.BackupPaths
import com.jalnevia.strata.backup.BackupSource
import com.jalnevia.strata.backup.SourceItem

import java.io.FileNotFoundException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "Audio" backup set: audio files from the folders [AudioFolders] includes, streamed out of
 * MediaStore. Mirrors [PhotosSource] but on the `Audio` collection.
 */
class AudioSource(private val context: Context) : BackupSource {

    override val set = "audio"

    override suspend fun items(): List<SourceItem> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val hasRelativePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        val projection = mutableListOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED,  // seconds
            MediaStore.Audio.Media.MIME_TYPE,
        )
        // Either column lands at index 5, after the five fixed columns, so the cursor reads
        // c.getString(5) the same way on both branches.
        if (hasRelativePath) projection += MediaStore.Audio.Media.RELATIVE_PATH
        else @Suppress("DEPRECATION") projection += MediaStore.Audio.Media.DATA

        // IS_PENDING exists only from Q; a null selection before that returns every row.
        val selection = if (hasRelativePath) "${MediaStore.Audio.Media.IS_PENDING} = 0" else null
        val out = ArrayList<SourceItem>()

        // A null cursor skips the loop, so the method returns an empty list.
        context.contentResolver.query(collection, projection.toTypedArray(), selection, null,
            "${MediaStore.Audio.Media._ID} ASC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // A row without a display name gets a fallback, such as recording_42 for ID 42.
                val name = c.getString(1) ?: "recording_$id"
                val relPath: String = if (hasRelativePath) {
                    c.getString(5) ?: ""
                } else {
                    PhotosSource.legacyRelativePath(c.getString(5))
                }
                if (!AudioFolders.includes(relPath)) continue  // only included folders

                val uri = ContentUris.withAppendedId(collection, id)
                // DATE_MODIFIED is in seconds and is passed on as seconds, not scaled to
                // milliseconds.
                out += SourceItem(
                    set = set,
                    path = BackupPaths.join(relPath, name),
                    size = c.getLong(2),
                    mtime = c.getLong(3).toDouble(),
                    fileId = id.toString(),
                    mime = c.getString(4),
                    attrs = JsonObject().apply {
                        addProperty("media_id", id)
                        addProperty("relative_path", relPath)
                        addProperty("collection", COLLECTION_AUDIO)
                    },
                    open = {
                        context.contentResolver.openInputStream(uri)
                            ?: throw FileNotFoundException("MediaStore returned no stream for $name")
                    },
                )
            }
        }
        out
    }

    companion object {
        const val COLLECTION_AUDIO = "audio"
    }
}
