package com.jalnevia.strata.backup

import com.jalnevia.strata.backup.sets.MediaItem

/** A freeable [MediaItem] paired with its backed-up [BackupEntry]. */
data class FreeCandidate(
    val media: MediaItem,
    val entry: BackupEntry,
    /** Id of the snapshot that [entry] comes from. */
    val snapshotId: String,
) {
    /** The [SpaceItem] projection of [media]. */
    val space: SpaceItem get() = SpaceItem(media.size, media.dateTaken, media.dateModified, media.relativePath, media.isFavorite)
}
