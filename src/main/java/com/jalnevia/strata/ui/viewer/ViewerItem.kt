package com.jalnevia.strata.ui.viewer

import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.ui.albums.PhoneMedia
import com.jalnevia.strata.util.FileKind

/**
 * A unified media entry the viewer pages over. Each source (backup timeline, a drive folder, the
 * phone gallery) maps to one of these so the pager doesn't care how it got the list.
 */
sealed class ViewerItem {
    /**
     * Each source adds its own prefix, so ids that happen to match across sources never collide as
     * paging keys.
     */
    abstract val key: String          // paging key, prefixed by source
    abstract val name: String
    abstract val mime: String?
    abstract val takenAtMs: Long?
    abstract val isVideo: Boolean
    val kind: PageKind get() = if (isVideo) PageKind.VIDEO else PageKind.IMAGE

    data class Backup(val item: TimelineItem) : ViewerItem() {
        override val key get() = "b:${item.id}"
        override val name get() = item.name
        override val mime get() = item.mime
        override val takenAtMs get() = item.takenAtMs
        override val isVideo get() = item.isVideo
    }

    data class Drive(
        val path: String,
        val owner: String?,
        override val name: String,
        val size: Long,
        val modifiedMs: Long?,
    ) : ViewerItem() {
        /**
         * The owner is part of the key, so the same path under two owners pages as two items. A
         * null owner leaves an empty field, as in "d::path".
         */
        override val key get() = "d:${owner ?: ""}:$path"
        override val mime get() = DriveMedia.mimeOf(name)
        override val takenAtMs get() = modifiedMs
        /**
         * Video is judged from the file name alone, because a drive entry carries no media type of
         * its own.
         */
        override val isVideo get() = FileKind.of(name, false) == FileKind.VIDEO
        /** Directory portion of [path]. */
        val folder: String get() = path.substringBeforeLast('/', "")
    }

    data class Phone(val media: PhoneMedia) : ViewerItem() {
        override val key get() = "p:${media.id}"
        override val name get() = media.name
        override val mime get() = media.mime
        /**
         * A non-positive timestamp counts as unknown and becomes null, so it is never taken as a
         * real capture time.
         */
        override val takenAtMs get() = media.takenAtMs.takeIf { it > 0 }
        override val isVideo get() = media.isVideo
    }
}
