package com.jalnevia.strata.backup.sets

import android.net.Uri
import com.jalnevia.strata.backup.BackupPaths
import com.jalnevia.strata.backup.MediaFacts

/**
 * One media row: the columns shared by the picture and sound sets.
 */
data class MediaItem(
    /** `MediaStore._ID` within its collection/volume. */
    val id: Long,
    val collection: String,
    val uri: Uri,
    val displayName: String,
    /** Directory of the file, as MediaStore stores it. */
    val relativePath: String,
    /** Volume name; null means the primary external volume. */
    val volume: String?,
    val size: Long,
    val dateModified: Long,
    val dateTaken: Long?,
    val mime: String?,
    val isFavorite: Boolean,
    val generation: Long?,
    val width: Int? = null,
    val height: Int? = null,
    val orientation: Int = 0,
    val durationMs: Long? = null,
) {
    /**
     * The entry path: the directory, the name, and a `volume/` prefix only for a
     * volume other than the primary external one.
     */
    val entryPath: String
        get() {
            val withName = BackupPaths.join(relativePath, displayName)
            return if (volume == null || volume == "external_primary" || volume == "external") {
                withName
            } else {
                BackupPaths.join(volume, withName)
            }
        }

    /**
     * File id `id:generation`, or the bare id when there is no generation.
     */
    val fileId: String
        get() = generation?.let { "$id:$it" } ?: id.toString()

    /** Volume key, defaulting to `external_primary`. */
    val volumeKey: String get() = volume ?: "external_primary"

    /** The volume key, generation and modification date of this row. */
    val facts: MediaFacts
        get() = MediaFacts(
            volumeKey,
            generation,
            dateModified,
        )
}
