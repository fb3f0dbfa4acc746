package com.jalnevia.strata.ui.subject

/**
 * Mascara de una forma: sus bordes [left], [top], [right] y [bottom], y una mascara de
 * [width] x [height].
 * @param mask Un valor por pixel de la mascara.
 */
class SubjectMask(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val width: Int,
    val height: Int,
    val mask: BooleanArray,
)
