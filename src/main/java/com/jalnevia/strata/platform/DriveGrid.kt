package com.jalnevia.strata.platform

/**
 * How many file tiles the drive grid fits across — driven by real width rather than a device check, so
 * a phone held in landscape, or a folder window dragged narrow on a monitor, reads as the phone it is.
 */
object DriveGrid {
    fun spanCount(widthDp: Int): Int = when {
        // Breakpoints are 600, 840 and 1200 dp; for example, 900 dp gives 3 columns, and anything
        // under 600 gives 1.
        widthDp >= 1200 -> 4
        widthDp >= 840 -> 3
        widthDp >= 600 -> 2
        else -> 1
    }
}
