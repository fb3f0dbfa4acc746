package com.jalnevia.strata.ui.viewer

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import kotlin.math.abs

import androidx.appcompat.widget.AppCompatImageView

/**
 * An [ImageView] whose image can be pinch-zoomed and double-tap-zoomed, and whose pan has real
 * edges.
 *
 * The image is scaled by a [Matrix] and every change to it goes through [apply], so the offset is
 * always re-[ViewerMath.clampOffset]ed against the zoom that was actually applied.
 *
 * The horizontal pan range is reported through [canScrollHorizontally], and while zoomed the parent
 * is only kept from intercepting a drag that the image can still pan.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val drawMatrix = Matrix()

    private var bitmapW = 0
    private var bitmapH = 0
    private var fit = 1f
    private var zoom = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    private var animator: ValueAnimator? = null
    private var lastX = 0f

    /**
     * A zoom within 1% of rest, such as 1.005, counts as not zoomed, so drags, parent interception
     * and the swipe-down all behave as at rest.
     */
    val isZoomed: Boolean get() = zoom > 1.01f
    val currentZoom: Float get() = zoom

    /** The bitmap currently shown. */
    var bitmap: Bitmap? = null
        private set

    var onTap: (() -> Unit)? = null
    var onLongPress: ((x: Float, y: Float) -> Unit)? = null
    var onSwipeDown: (() -> Unit)? = null
    var onZoom: ((Float) -> Unit)? = null

    private val scaleDetector =
        ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val target = ViewerMath.clampZoom(zoom * detector.scaleFactor)
                    zoomAround(target, detector.focusX, detector.focusY)
                    return true
                }
            },
        )

    private val gestures =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Claiming the down event keeps the detector reporting taps, scrolls and flings
                // for the rest of the gesture.
                override fun onDown(e: MotionEvent) = true

                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    onTap?.invoke()
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    val target = ViewerMath.doubleTapTarget(zoom)
                    animateZoom(target, e.x, e.y)
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    // Suppressed mid-pinch.
                    if (!scaleDetector.isInProgress) {
                        this@ZoomImageView.onLongPress?.invoke(e.x, e.y)
                    }
                }

                override fun onScroll(
                    from: MotionEvent?,
                    to: MotionEvent,
                    dx: Float,
                    dy: Float,
                ): Boolean {
                    // At rest there is nothing to pan, so the drag is left unconsumed.
                    if (!isZoomed || scaleDetector.isInProgress) return false
                    offsetX -= dx
                    offsetY -= dy
                    apply()
                    return true
                }

                override fun onFling(
                    from: MotionEvent?,
                    to: MotionEvent,
                    velocityX: Float,
                    velocityY: Float,
                ): Boolean {
                    // Only a fast, mostly vertical swipe down at rest zoom.
                    if (isZoomed || from == null) return false
                    // With a height of 1200 px the finger must travel more than 200 px, and the
                    // vertical speed must exceed both 1500 px/s and 1.5 times the horizontal
                    // speed.
                    if (to.y - from.y > height / 6f && velocityY > abs(velocityX) * 1.5f &&
                        velocityY > 1500f
                    ) {
                        onSwipeDown?.invoke()
                        return true
                    }
                    return false
                }
            },
        )

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    /** Maps a point in view coordinates to the matching point in bitmap pixels. */
    fun toImage(x: Float, y: Float): Pair<Float, Float> {
        val scale = fit * zoom
        // With no usable scale every point maps to the origin. Otherwise, with offsetX 100 and
        // scale 2, a tap at x 300 lands on bitmap x 100.
        return if (scale <= 0f) 0f to 0f else (x - offsetX) / scale to (y - offsetY) / scale
    }

    fun show(bitmap: Bitmap?, keepZoom: Boolean = false) {
        animator?.cancel()
        setImageBitmap(bitmap)
        this.bitmap = bitmap
        // A bitmap with the same aspect as the previous one may keep the current zoom and pan;
        // anything else is refitted from rest.
        val sameShape =
            keepZoom && bitmap != null && bitmapW > 0 && bitmapH > 0 &&
                abs(bitmap.width.toFloat() / bitmap.height - bitmapW.toFloat() / bitmapH) < 0.02f
        // The previous bitmap's size is overwritten only after sameShape has compared against it.
        bitmapW = bitmap?.width ?: 0
        bitmapH = bitmap?.height ?: 0
        if (!sameShape) {
            zoom = 1f
            offsetX = 0f
            offsetY = 0f
        }
        // Fit is recomputed even when zoom is kept, because a bitmap with the same aspect may
        // still have a different pixel size.
        fit = ViewerMath.fitScale(width, height, bitmapW, bitmapH)
        apply()
    }

    fun resetZoom() {
        animator?.cancel()
        zoom = 1f
        apply()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit = ViewerMath.fitScale(w, h, bitmapW, bitmapH)
        // A resize always returns to rest zoom. The old offset is re-clamped by apply against the
        // new size.
        zoom = 1f
        apply()
    }

    /** Whether the zoomed image still has room to pan in [direction]. */
    override fun canScrollHorizontally(direction: Int): Boolean =
        ViewerMath.canPan(direction, offsetX, width.toFloat(), bitmapW * fit * zoom)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector runs first, so isInProgress is current when the gesture callbacks
        // check it.
        scaleDetector.onTouchEvent(event)
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                lastX = event.x
                // At rest the parent may take the gesture from the start. While zoomed it is held
                // off until a move shows the image cannot pan that way.
                parent?.requestDisallowInterceptTouchEvent(isZoomed)
            }
            MotionEvent.ACTION_POINTER_DOWN ->
                parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                    val dx = event.x - lastX
                    lastX = event.x
                    // While zoomed, the parent may only take a drag that the image cannot pan.
                    if (isZoomed && dx != 0f) {
                        // A rightward drag (dx > 0) reveals content on the left, so it asks about
                        // direction -1.
                        parent?.requestDisallowInterceptTouchEvent(canScrollHorizontally(if (dx > 0) -1 else 1))
                    }
                }
            }
        }
        // Always consuming keeps this view receiving the whole gesture.
        return true
    }

    private fun zoomAround(target: Float, focusX: Float, focusY: Float) {
        // This also skips apply and onZoom when the clamped target equals the current zoom.
        if (target == zoom) return
        val ratio = target / zoom
        // Keep the image point under the fingers stationary: p' = f - (f - p) * ratio.
        offsetX = focusX - (focusX - offsetX) * ratio
        offsetY = focusY - (focusY - offsetY) * ratio
        zoom = target
        apply()
    }

    private fun animateZoom(target: Float, focusX: Float, focusY: Float) {
        animator?.cancel()
        animator =
            ValueAnimator.ofFloat(zoom, target).apply {
                duration = 220
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    // Each frame zooms from the previous frame's zoom around the same focus, so
                    // the ratios compound to the animated value.
                    zoomAround(it.animatedValue as Float, focusX, focusY)
                }
                start()
            }
    }

    private fun apply() {
        val scale = fit * zoom
        offsetX = ViewerMath.clampOffset(offsetX, width.toFloat(), bitmapW * scale)
        offsetY = ViewerMath.clampOffset(offsetY, height.toFloat(), bitmapH * scale)
        drawMatrix.setScale(scale, scale)
        drawMatrix.postTranslate(offsetX, offsetY)
        imageMatrix = drawMatrix
        // This fires on every apply, including pans and resets, not only on zoom changes.
        onZoom?.invoke(zoom)
    }
}
