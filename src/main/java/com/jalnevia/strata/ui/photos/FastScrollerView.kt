package com.jalnevia.strata.ui.photos

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R
import com.google.android.material.color.MaterialColors

/** The fast-scroll rail: a thumb drawn at the current scroll position that can be dragged to
 *  jump through the list. It appears only when the list is more than a few screens tall. */
class FastScrollerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val thumbWidth = 6f * density
    private val thumbHeight = 48f * density
    /** The gutter at the right edge a drag can start from. */
    private val touchWidth = 32f * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaterialColors.getColor(context, R.attr.colorPrimary, 0xFF6750A4.toInt())
    }
    private val rect = RectF()

    private var recycler: RecyclerView? = null
    private var rowCount: () -> Int = { 0 }
    private var fraction = 0f
    private var dragging = false

    /** Fired as the user drags, with the row under the thumb, and with -1 when the drag ends. */
    var onDrag: (Int) -> Unit = {}

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            // While dragging, moveTo places the thumb from the finger; syncing here from the
            // scroll offset would pull the thumb away from it.
            if (dragging) return
            sync(rv)
        }
    }

    /** Ties this rail to [recyclerView]. [rows] supplies the current row count. */
    fun attach(recyclerView: RecyclerView, rows: () -> Int) {
        // Drops the listener from any earlier list, so attaching again leaves no stale listener
        // behind.
        recycler?.removeOnScrollListener(scrollListener)
        recycler = recyclerView
        rowCount = rows
        recyclerView.addOnScrollListener(scrollListener)
        sync(recyclerView)
    }

    fun detach() {
        recycler?.removeOnScrollListener(scrollListener)
        recycler = null
    }

    /** Moves the thumb to wherever [rv] is scrolled, and shows or hides the rail. */
    fun sync(rv: RecyclerView? = recycler) {
        if (rv == null) return

        val range = rv.computeVerticalScrollRange()
        val extent = rv.computeVerticalScrollExtent()
        // With MIN_SCREENS at 3, an 800px viewport shows the rail only when the content is over
        // 2400px tall.
        visibility = if (range > extent * MIN_SCREENS) VISIBLE else GONE
        fraction = PhotoTimeline.fractionForScroll(
            rv.computeVerticalScrollOffset(),
            range,
            extent,
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val travel = height - thumbHeight
        val top = fraction * travel
        val width = if (dragging) thumbWidth * 2f else thumbWidth
        rect.set(
            /* left = */ this.width - width - 4f * density,
            /* top = */ top,
            /* right = */ this.width - 4f * density,
            /* bottom = */ top + thumbHeight,
        )
        canvas.drawRoundRect(rect, width / 2f, width / 2f, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val rv = recycler ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches left of the right-edge gutter are not consumed and go on to the views
                // below.
                if (event.x < width - touchWidth) return false
                dragging = true
                // Keeps the parent from taking over the gesture once it turns vertical.
                parent?.requestDisallowInterceptTouchEvent(true)
                moveTo(rv, event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                moveTo(rv, event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                onDrag(-1)
                invalidate()
                return true
            }
            else -> return false
        }
    }

    /** Scrolls [rv] straight to the row under [y] of this rail. */
    private fun moveTo(rv: RecyclerView, y: Float) {
        // Clamped to 1 so a rail shorter than the thumb never divides by zero or a negative.
        val travel = (height - thumbHeight).coerceAtLeast(1f)
        // Centres the thumb on the finger: at density 2 and height 1000px, y = 500 gives (500 -
        // 48) / 904 = 0.5.
        fraction = ((y - thumbHeight / 2f) / travel).coerceIn(0f, 1f)

        val position = PhotoTimeline.positionForFraction(fraction, rowCount())
        val layout = rv.layoutManager
        if (layout is LinearLayoutManager) {
            // Offset 0 puts the row at the top, where scrollToPosition would only bring it into
            // view.
            layout.scrollToPositionWithOffset(position, 0)
        } else {
            rv.scrollToPosition(position)
        }
        onDrag(position)
        invalidate()
    }

    companion object {
        /** The rail appears only once the list is more than this many screens tall. */
        const val MIN_SCREENS = 3
    }
}
