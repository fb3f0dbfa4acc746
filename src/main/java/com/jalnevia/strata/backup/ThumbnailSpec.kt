package com.jalnevia.strata.backup

/**
 * The fixed, client-side constants of the thumbnail format: how large a
 * thumbnail is drawn and how hard it is compressed.
 */
object ThumbnailSpec {

    /** The long side of a thumbnail, in pixels. The original aspect is kept. */
    const val MAX_EDGE = 256

    /** The smallest size the fallback goes to. */
    const val MIN_EDGE = 48

    /** The step applied when even [QUALITIES]' floor does not fit. */
    const val SHRINK = 0.75

    /** The most thumbnails one pass generates for files that have none yet. */
    const val BACKFILL_PER_RUN = 500

    /** The whole budget for one encoded thumbnail, in bytes. */
    const val MAX_BYTES = 64 * 1024

    /** The encoder qualities tried, best first; the first that fits the budget wins. */
    val QUALITIES = listOf(85, 75, 65, 55, 45, 35)
}
