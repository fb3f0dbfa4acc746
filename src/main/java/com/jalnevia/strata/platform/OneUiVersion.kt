package com.jalnevia.strata.platform

/**
 * A Samsung One UI "major.minor" release, e.g. 7.0.
 */
data class OneUiVersion(val major: Int, val minor: Int) {
    /**
     * The minor part is always printed: version 7.0 gives "7.0", never "7".
     */
    override fun toString(): String = "$major.$minor"
}
