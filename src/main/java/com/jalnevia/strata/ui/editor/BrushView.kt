package com.jalnevia.strata.ui.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Transparent drawing layer used by the brush (mask) and clone (source-picking)
 * tools. It draws the stroke as a [android.graphics.Path] and reports the
 * finished stroke once, on pointer-up. It never handles touches while disabled,
 * so it is inert for the tools that don't use it.
 */
class BrushView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Finished stroke in view coordinates, with the brush radius in view px. */
    var onStroke: ((points: List<Pair<Float, Float>>, radiusPx: Float) -> Unit)? = null

    /**
     * Single-tap callback (view coords) — used by the clone tool when
     * [tapMode] is true: one tap sets the source point, no dragging.
     */
    var onTap: ((x: Float, y: Float) -> Unit)? = null

    /** When true, only taps are reported; drag strokes are ignored. */
    var tapMode: Boolean = false

    /** Brush radius in view pixels. */
    var radius: Float = 20f * resources.displayMetrics.density
        set(value) {
            // The setter is not run by the initializer above, so it never touches paint before
            // paint exists.
            field = value
            // Stroke width is a diameter, so it is twice the radius.
            paint.strokeWidth = value * 2f
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 255, 80, 80)   // translucent so the photo stays visible under the stroke
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // radius is declared above, so its initializer has already run and this reads the starting
        // radius.
        strokeWidth = radius * 2f
    }
    private val path = Path()
    private val points = ArrayList<Pair<Float, Float>>()

    /** Set once a second pointer comes down; the rest of the gesture is ignored (see ACTION_POINTER_DOWN). */
    private var ignoring = false
    private var downX = 0f
    private var downY = 0f

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN means this view gets no further events for that gesture.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The latch lasts one gesture; each new first finger clears it.
                ignoring = false
                downX = event.x; downY = event.y
                path.reset(); points.clear()
                // In tap mode nothing is drawn and no points are collected; only the down position
                // is kept.
                if (!tapMode) {
                    path.moveTo(event.x, event.y)
                    // A zero-length path draws nothing, so a 0.1 px segment makes a tap show as a
                    // round dot.
                    path.lineTo(event.x + 0.1f, event.y)   // dot for a tap (round caps draw it)
                    points.add(event.x to event.y)
                }
            }
            MotionEvent.ACTION_MOVE -> if (!ignoring && !tapMode) {
                // One MOVE can batch several samples; replaying them keeps fast strokes from
                // turning into straight chords.
                for (i in 0 until event.historySize) {
                    add(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                add(event.x, event.y)
            }
            // After a second finger, the up is swallowed and no stroke or tap is reported.
            MotionEvent.ACTION_UP -> if (!ignoring) {
                if (tapMode) {
                    val density = resources.displayMetrics.density
                    if (BrushMath.isTap(downX, downY, event.x, event.y, density)) {
                        onTap?.invoke(event.x, event.y)
                    }
                } else {
                    add(event.x, event.y)
                    // Snapshot before clearing so the listener gets its own copy of the stroke.
                    val stroke = points.toList()
                    // Only the points are cleared; path stays drawn until the next down, cancel or
                    // clear().
                    points.clear()
                    onStroke?.invoke(stroke, radius)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger is not a draw. Latch into no-op mode, drop
                // anything drawn so far, and let the parent intercept the gesture.
                ignoring = true
                clear()
                // Passing false hands the multi-finger gesture back to the parent.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            // A cancelled gesture discards the stroke without calling onStroke.
            MotionEvent.ACTION_CANCEL -> clear()
        }
        invalidate()
        // Always true, so the rest of the gesture keeps coming here.
        return true
    }

    private fun add(x: Float, y: Float) {
        // Skip points closer than 2 px to the last one to keep the path light at high sample rates.
        val last = points.lastOrNull()
        // This is a squared distance, so no sqrt is needed. For example, last (10,10) and new
        // (11,11) gives 2 < 4, so the point is skipped.
        if (last != null && (last.first - x) * (last.first - x) + (last.second - y) * (last.second - y) < 4f) {
            return
        }
        points.add(x to y)
        path.lineTo(x, y)
    }

    fun clear() {
        path.reset(); points.clear(); invalidate()
    }
}
