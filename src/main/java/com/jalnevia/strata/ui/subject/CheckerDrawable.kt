/*
 * Draws a two-gray checkerboard across the drawable's bounds: the whole area is first filled with
 * the light paint, then dark squares of side cell are painted on every other position, and each
 * row's start is shifted by one cell. Alpha and color filter changes apply to both paints alike.
 */
package com.jalnevia.strata.ui.subject

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Trama a cuadros de dos grises, con cuadros de lado [cell]. */
class CheckerDrawable(private val cell: Float) : Drawable() {

    private val light = Paint().apply { color = Color.rgb(236, 236, 236) }
    private val dark = Paint().apply { color = Color.rgb(204, 204, 204) }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        canvas.drawRect(bounds, light)
        var y = bounds.top.toFloat()
        var row = 0
        while (y < bounds.bottom) {
            // Odd rows start one cell further right. With cell 10, row 0 paints dark at x 0, 20,
            // 40 and row 1 at x 10, 30, 50, which gives the checker pattern.
            var x = bounds.left + if (row % 2 == 0) 0f else cell
            while (x < bounds.right) {
                // minOf trims the last square of a row or column so nothing is drawn past the
                // bounds.
                canvas.drawRect(x, y, minOf(x + cell, bounds.right.toFloat()), minOf(y + cell, bounds.bottom.toFloat()), dark)
                x += cell * 2
            }
            y += cell
            row++
        }
    }

    override fun setAlpha(alpha: Int) {
        light.alpha = alpha
        dark.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        light.colorFilter = colorFilter
        dark.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
