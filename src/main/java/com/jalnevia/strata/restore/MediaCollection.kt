package com.jalnevia.strata.restore

/** The media collections a backup covers. */
enum class MediaCollection {
    /**
     * Each constant names one collection a backup can cover.
     */
    IMAGES, VIDEO, AUDIO, DOWNLOADS
}
