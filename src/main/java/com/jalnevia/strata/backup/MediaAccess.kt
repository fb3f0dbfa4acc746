package com.jalnevia.strata.backup

/**
 * Pure mapping from the SDK level and the user's media-permission answer to the permissions
 * to request and the resulting [MediaAccessLevel].
 */
object MediaAccess {
    const val READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES"
    const val READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO"
    const val READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
    const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"

    /** The permissions to request for photo access on [sdkInt]. */
    fun photoPermissions(sdkInt: Int): List<String> =
        when {
            // READ_MEDIA_VISUAL_USER_SELECTED is requested only on 34+. It covers the user-picked
            // photos subset.
            sdkInt >= 34 -> listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED)
            sdkInt >= 33 -> listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
            else -> listOf(READ_EXTERNAL_STORAGE)
        }

    /**
     * Missing map entries count as denied. On 33+, FULL needs both images and video. Below 33
     * there is no PARTIAL, only READ_EXTERNAL_STORAGE or NONE. Example: sdk 34 with only images
     * granted gives PARTIAL.
     */
    fun classify(sdkInt: Int, granted: Map<String, Boolean>): MediaAccessLevel = when {
        if (sdkInt >= 33) {
            granted[READ_MEDIA_IMAGES] == true && granted[READ_MEDIA_VIDEO] == true
        } else {
            granted[READ_EXTERNAL_STORAGE] == true
        } -> MediaAccessLevel.FULL

        // Android 14+: any one of the selected-photos, images or video grants is partial access.
        sdkInt >= 34 && (
            granted[READ_MEDIA_VISUAL_USER_SELECTED] == true ||
                granted[READ_MEDIA_IMAGES] == true ||
                granted[READ_MEDIA_VIDEO] == true
            ) -> MediaAccessLevel.PARTIAL

        // Android 13: only one of READ_MEDIA_IMAGES / READ_MEDIA_VIDEO is also partial.
        sdkInt == 33 && (granted[READ_MEDIA_IMAGES] == true || granted[READ_MEDIA_VIDEO] == true) ->
            MediaAccessLevel.PARTIAL

        else -> MediaAccessLevel.NONE
    }

    /** The run state to report for [level]: only partial access has one. */
    fun runState(level: MediaAccessLevel): String? = when (level) {
        // Only PARTIAL gets a state. FULL and NONE both give null.
        MediaAccessLevel.PARTIAL -> "partial_media_access"
        else -> null
    }

    /** Whether the grant [answer] keeps the photo set on: any access other than none does. */
    fun keepsSetOn(
        sdkInt: Int,
        answer: Map<String, Boolean>,
    ): Boolean = classify(sdkInt, answer) != MediaAccessLevel.NONE
}
