/*
 * Holds the default audio folder paths, checks relative paths against them via MediaFolders, and
 * picks the audio read permission.
 */
package com.jalnevia.strata.backup

import android.Manifest
import android.os.Build

/** Default audio folders. */
object AudioFolders {
    val DEFAULT = listOf(
        "Recordings/",
        "Voice Recorder/",
        "Music/Recordings/",
        "Recordings/Voice Recorder/",
        "Sounds/",
    )

    fun includes(relativePath: String): Boolean = MediaFolders.includes(relativePath, DEFAULT)

    /**
     * SDK 33 (TIRAMISU) and above need READ_MEDIA_AUDIO; older levels fall back to
     * READ_EXTERNAL_STORAGE.
     */
    fun permission(sdkInt: Int): String =
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
}
