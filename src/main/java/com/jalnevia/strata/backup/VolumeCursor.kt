package com.jalnevia.strata.backup

/**
 * How far discovery has already looked on one volume: the MediaStore
 * generation and modification date reached by the last walk.
 */
data class VolumeCursor(
    /** -1 before any walk. */
    val generation: Long = -1L,
    /** -1 before any walk. */
    val dateModified: Long = -1L,
)
