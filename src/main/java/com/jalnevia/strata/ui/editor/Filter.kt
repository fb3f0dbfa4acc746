package com.jalnevia.strata.ui.editor

/** A one-tap filter preset — a named bundle of adjustments. */
enum class Filter(val adjust: Adjustments) {
    NONE(Adjustments()),
    /**
     * Arguments are positional, so each preset depends on the Adjustments parameter order.
     */
    VIVID(Adjustments(0, 15, 35)),
    WARM(Adjustments(0, 0, 10, 35)),
    COOL(Adjustments(0, 0, 0, -35)),
    MONO(Adjustments(0, 0, -100)),
    NOIR(Adjustments(0, 40, -100, 0, 0, 0, -20)),
    FADE(Adjustments(10, -30, -20)),
    DRAMA(Adjustments(0, 35, 0, 0, 0, -30, 25, 30)),
}
