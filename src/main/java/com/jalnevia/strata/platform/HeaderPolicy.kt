package com.jalnevia.strata.platform

/**
 * When the file browser shows its large header, and at what height.
 * Multi-window forces it off.
 */
object HeaderPolicy {
    /** Height in dp below which the large header is not used. */
    const val MIN_HEIGHT_DP = 560

    /**
     * Whether to show the large header. An explicit user preference overrides the
     * default; otherwise the large header is on for One UI and off elsewhere.
     * Too short a window or multi-window forces it off.
     */
    fun useLargeHeader(isOneUi: Boolean, preference: Boolean?, heightDp: Int, multiWindow: Boolean): Boolean {
        // Window limits win over the user's choice: in multi-window or below 560 dp the large
        // header is off even when requested.
        if (multiWindow || heightDp < MIN_HEIGHT_DP) return false
        // A null preference means no choice was made, so the platform default applies.
        return preference ?: isOneUi
    }

    /** Expanded header height as a fraction of the window height. */
    fun expandedHeightPx(windowHeightPx: Int): Int = (windowHeightPx * 0.36f).toInt()
}
