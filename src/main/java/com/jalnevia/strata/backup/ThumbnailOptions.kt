package com.jalnevia.strata.backup

/**
 * Per-run options for the thumbnail pass: whether thumbnails are written and
 * how many missing ones this run may backfill.
 */
data class ThumbnailOptions(val enabled: Boolean, val backfill: Int = 0) {

    companion object {
        /** The server-advertised capability this pass writes under. */
        const val CAP_THUMBNAILS = "thumbnails"

        /** Off — no thumbnails, no backfill. */
        val OFF = ThumbnailOptions(enabled = false)

        /**
         * What this run does for [capabilities] (the store's advertised set),
         * the [kind] of pass and whether the connection is [metered].
         *
         * The backfill runs only on a whole-index pass and only off the
         * metered path.
         */
        fun forRun(capabilities: Set<String>, kind: RunKind, metered: Boolean): ThumbnailOptions {
            if (CAP_THUMBNAILS !in capabilities) return OFF
            val backfill =
                if (kind == RunKind.WHOLE && !metered) ThumbnailSpec.BACKFILL_PER_RUN else 0
            return ThumbnailOptions(enabled = true, backfill = backfill)
        }
    }
}
