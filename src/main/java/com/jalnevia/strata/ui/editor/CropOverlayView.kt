package com.jalnevia.strata.ui.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Draggable crop frame drawn over the (fit) bitmap [frame]. The crop is held in
 * normalized coordinates of that frame; dragging an edge or corner resizes (and
 * snaps to the chosen aspect — see [EditGeometry.constrain]), dragging inside the
 * frame moves it. Pure drawing + math, no bitmap work.
 */
class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** The on-screen bitmap rectangle this overlay maps the crop onto. */
    var frame: RectF = RectF()
        set(value) { field = value; invalidate() }

    /** Source pixel size of the image being cropped (for the aspect constraint). */
    var frameSize: Pair<Int, Int> = 1 to 1

    /**
     * Only edge and corner drags snap to this; a move keeps the current size.
     */
    var aspect: Aspect = Aspect.FREE
    var crop: CropRect = CropRect()
        set(value) { field = value; invalidate() }

    /** Live notification while dragging; fires for every move tick. */
    var onCrop: ((CropRect) -> Unit)? = null
    /** Fired once when a drag begins (edge/corner resize or box move). */
    var onStart: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val dim = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(120, 255, 255, 255); strokeWidth = 1f * density
    }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; strokeWidth = 4f * density; strokeCap = Paint.Cap.ROUND
    }
    /**
     * This is a 28 dp grab band on each side of every edge line.
     */
    private val touchSlop = 28f * density

    /**
     * Maps the normalized crop onto view px. With frame left 100 and width 400, crop.left 0.25
     * gives 200.
     */
    private fun box(): RectF = RectF(
        frame.left + crop.left * frame.width(),
        frame.top + crop.top * frame.height(),
        frame.left + crop.right * frame.width(),
        frame.top + crop.bottom * frame.height(),
    )

    override fun onDraw(canvas: Canvas) {
        // An empty frame draws nothing. The same check in onTouchEvent keeps the width/height
        // divisions away from zero.
        if (frame.isEmpty) return
        val r = box()
        // Dim the four regions outside the crop rectangle.
        canvas.drawRect(frame.left, frame.top, frame.right, r.top, dim)
        canvas.drawRect(frame.left, r.bottom, frame.right, frame.bottom, dim)
        // The side bands span only r.top..r.bottom so they don't overlap the full-width bands and
        // darken twice.
        canvas.drawRect(frame.left, r.top, r.left, r.bottom, dim)
        canvas.drawRect(r.right, r.top, frame.right, r.bottom, dim)
        // Rule-of-thirds grid.
        for (i in 1..2) {
            val x = r.left + r.width() * i / 3f
            val y = r.top + r.height() * i / 3f
            canvas.drawLine(x, r.top, x, r.bottom, grid)
            canvas.drawLine(r.left, y, r.right, y, grid)
        }
        canvas.drawRect(r, line)
        // Corner handles.
        val arm = 18f * density
        // The signs point each corner's arms inward along both edges.
        for ((cx, cy, sx, sy) in listOf(
            Quad(r.left, r.top, 1f, 1f), Quad(r.right, r.top, -1f, 1f),
            Quad(r.left, r.bottom, 1f, -1f), Quad(r.right, r.bottom, -1f, -1f),
        )) {
            canvas.drawLine(cx, cy, cx + sx * arm, cy, handle)
            canvas.drawLine(cx, cy, cx, cy + sy * arm, handle)
        }
    }

    /** Corner position (a, b) and the direction its handle arms point (c, d). */
    private data class Quad(val a: Float, val b: Float, val c: Float, val d: Float)

    private var dragging = 0   // edge bits: 1=left 2=top 4=right 8=bottom 16=move
    private var lastX = 0f
    private var lastY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (frame.isEmpty) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val r = box()
                var d = 0
                val inX = event.x > r.left - touchSlop && event.x < r.right + touchSlop
                val inY = event.y > r.top - touchSlop && event.y < r.bottom + touchSlop
                if (inY && abs(event.x - r.left) < touchSlop) d = d or 1
                if (inY && abs(event.x - r.right) < touchSlop) d = d or 4
                if (inX && abs(event.y - r.top) < touchSlop) d = d or 2
                if (inX && abs(event.y - r.bottom) < touchSlop) d = d or 8
                // Moving only happens on a press inside the box that is not near any edge.
                if (d == 0 && r.contains(event.x, event.y)) d = 16
                dragging = d
                if (d != 0) onStart?.invoke()
                lastX = event.x; lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
                // Returning false lets the touch fall through to whatever is underneath.
                return d != 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging == 0) return false
                // Deltas are in crop units. For example, 40 px on a 400 px frame is 0.1.
                val dx = (event.x - lastX) / frame.width()
                val dy = (event.y - lastY) / frame.height()
                // Deltas are taken from the previous event, not from the down position.
                lastX = event.x; lastY = event.y
                val c = crop
                val next = if (dragging == 16) {
                    // Clamp so the whole window stays on the frame.
                    val cdx = dx.coerceIn(-c.left, 1f - c.right)
                    val cdy = dy.coerceIn(-c.top, 1f - c.bottom)
                    CropRect(c.left + cdx, c.top + cdy, c.right + cdx, c.bottom + cdy)
                } else {
                    var l = c.left; var t = c.top; var r = c.right; var b = c.bottom
                    if (dragging and 1 != 0) l += dx
                    if (dragging and 4 != 0) r += dx
                    if (dragging and 2 != 0) t += dy
                    if (dragging and 8 != 0) b += dy
                    // frameSize is the pixel size, so the aspect is measured in pixels, not
                    // normalized units.
                    EditGeometry.constrain(CropRect(l, t, r, b), frameSize.first, frameSize.second, aspect)
                }
                // The setter invalidates the view.
                crop = next
                onCrop?.invoke(next)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = 0
                return true
            }
        }
        // Other actions, such as a second pointer, are not consumed.
        return false
    }
}
