package com.jalnevia.strata.ui.editor

/** Crop ratios (width / height); [ratio] is null for FREE and ORIGINAL. */
enum class Aspect(val ratio: Float?) {
    FREE(null), ORIGINAL(null),
    /**
     * Ratios are width over height, so R4_3 is landscape (1.33) and R3_4 is portrait (0.75).
     */
    SQUARE(1f), R4_3(4f / 3f), R3_4(3f / 4f), R16_9(16f / 9f), R9_16(9f / 16f),
}
