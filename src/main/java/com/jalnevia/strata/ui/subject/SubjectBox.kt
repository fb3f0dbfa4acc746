package com.jalnevia.strata.ui.subject

/** Caja de una forma: esquina superior izquierda y tamaño, en pixeles. */
data class SubjectBox(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * Long, because 50000 x 50000 would overflow Int.
     */
    val area: Long get() = width.toLong() * height

    /**
     * Right and bottom edges are excluded.
     */
    fun contains(x: Float, y: Float): Boolean =
        x >= left && y >= top && x < left + width && y < top + height
}
