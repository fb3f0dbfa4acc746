package com.jalnevia.strata.ui.albums

/**
 * Pure album derivation + the "Camera always first, Screenshots always second" ordering. Kept free of
 * Android classes; the heavy lifting is a `groupBy`.
 */
object PhoneAlbums {

    /** MediaStore `RELATIVE_PATH` is like `"DCIM/Camera/"`. Matches the `DCIM/Camera` folder exactly, or an
     *  album named `Camera` when no relative path is known. */
    fun isCamera(album: PhoneAlbum): Boolean {
        val rel = album.relativePath?.trimEnd('/')
        return rel.equals("DCIM/Camera", ignoreCase = true) ||
            (album.relativePath == null && album.name.equals("Camera", ignoreCase = true))
    }

    /**
     * Heuristic only: matches an album named `Screenshots` or a relative path ending in `/Screenshots`.
     */
    fun isScreenshots(album: PhoneAlbum): Boolean {
        if (album.name.equals("Screenshots", ignoreCase = true)) return true
        val rel = album.relativePath?.trimEnd('/')
        return rel != null && rel.endsWith("/Screenshots", ignoreCase = true)
    }

    /** Group a flat list of media into albums, then sort: Camera, Screenshots, then by newest desc, then by name. */
    fun albums(media: List<PhoneMedia>): List<PhoneAlbum> =
        media.groupBy { it.bucketId }
            .map { (bucketId, items) ->
                val newest = items.maxWith(compareBy<PhoneMedia> { it.takenAtMs }.thenBy { it.id })
                PhoneAlbum(
                    bucketId = bucketId,
                    name = items.first().bucketName.ifBlank { items.first().relativePath?.trimEnd('/')?.substringAfterLast('/') ?: bucketId },
                    relativePath = items.first().relativePath,
                    count = items.size,
                    videos = items.count { it.isVideo },
                    cover = newest,
                )
            }
            .sortedWith(
                compareBy<PhoneAlbum> {
                    when {
                        isCamera(it) -> 0
                        isScreenshots(it) -> 1
                        else -> 2
                    }
                }
                    .thenByDescending { it.newestMs }
                    .thenBy { it.name.lowercase() }
            )

    /** Items in one album, newest first. */
    fun itemsOf(media: List<PhoneMedia>, bucketId: String): List<PhoneMedia> =
        media.filter { it.bucketId == bucketId }.sortedWith(compareByDescending<PhoneMedia> { it.takenAtMs }.thenByDescending { it.id })

    /** Photo and video counts as [photos, videos]. */
    fun counts(album: PhoneAlbum): Pair<Int, Int> = (album.count - album.videos) to album.videos
}
