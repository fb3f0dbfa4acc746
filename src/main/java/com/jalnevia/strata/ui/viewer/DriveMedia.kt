package com.jalnevia.strata.ui.viewer

import com.jalnevia.strata.util.FileKind

/**
 * Pure decisions about remote media: which files a page can show, how a remote path becomes
 * the [ViewerItem] the local viewer already knows how to draw, and what a file's type is from
 * its name.
 */
object DriveMedia {

    /**
     * Keys are lowercase because mimeOf lowercases the extension before looking it up.
     */
    private val MIMES: Map<String, String> = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "bmp" to "image/bmp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "mp4" to "video/mp4",
        "m4v" to "video/mp4",
        "mov" to "video/quicktime",
        "mkv" to "video/x-matroska",
        "webm" to "video/webm",
        "avi" to "video/x-msvideo",
    )

    /**
     * Uses the text after the last dot: "IMG.JPG" gives image/jpeg. A name with no dot, or an
     * unlisted extension, gives null.
     */
    fun mimeOf(name: String): String? = MIMES[name.substringAfterLast('.', "").lowercase()]

    /** True for anything a page can open: a picture or a video. */
    fun opens(name: String, isDir: Boolean): Boolean {
        // Decided by FileKind, not by the MIMES table above.
        val kind = FileKind.of(name, isDir)
        return kind == FileKind.IMAGE || kind == FileKind.VIDEO
    }

    /**
     * The openable files in a listing, as received: directories are for browsing and are not
     * pages. [folder] is the remote folder the entries came from, empty at the root.
     */
    fun pages(folder: String, owner: String?, entries: List<DriveEntry>): List<ViewerItem.Drive> =
        entries.filter { opens(it.name, it.isDir) }.map { entry ->
            ViewerItem.Drive(
                path = if (folder.isEmpty()) entry.name else "$folder/${entry.name}",
                owner = owner,
                name = entry.name,
                size = entry.size,
                modifiedMs = entry.modifiedSeconds?.let { (it * 1000).toLong() },
            )
        }
}
