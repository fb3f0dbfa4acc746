package com.jalnevia.strata.ui.viewer

import com.jalnevia.strata.data.PhotoSource
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.math.max
import kotlin.math.min

/** Pure helpers for the viewer, free of Android context. */
object ViewerMath {
    /** Upper bound for any decoded edge (see [sampleSize]/[targetSize]). */
    const val MAX_DECODE_EDGE = 4096
    /** Power-of-two inSampleSize so the decoded bitmap is no larger than [maxEdge] on its longest side. */
    fun sampleSize(width: Int, height: Int, maxEdge: Int = MAX_DECODE_EDGE): Int {
        if (width <= 0 || height <= 0 || maxEdge <= 0) return 1
        var s = 1
        while (max(width, height) / (s * 2) >= maxEdge) s *= 2
        // Integer division can leave the loop one step short. At width 10000 the loop stops at s=2
        // (5000 > 4096), and this step raises it to 4 (2500).
        if (max(width, height) / s > maxEdge) s *= 2
        return s
    }

    /** Scaled output size, capped to [maxEdge] keeping aspect. */
    fun targetSize(width: Int, height: Int, maxEdge: Int = MAX_DECODE_EDGE): Pair<Int, Int> {
        // Non-positive sizes pass through unchanged.
        if (width <= 0 || height <= 0) return width to height
        if (max(width, height) <= maxEdge) return width to height
        return if (width >= height) {
            // The product is computed as a Long so it can't overflow Int. For example, 6000x4000
            // gives 4096x2730. The floor of 1 keeps very thin images from collapsing to zero.
            maxEdge to ((height.toLong() * maxEdge / width).toInt().coerceAtLeast(1))
        } else {
            ((width.toLong() * maxEdge / height).toInt().coerceAtLeast(1)) to maxEdge
        }
    }

    /** Scale that fits content inside the view. */
    fun fitScale(viewW: Int, viewH: Int, contentW: Int, contentH: Int): Float {
        if (viewW <= 0 || viewH <= 0 || contentW <= 0 || contentH <= 0) return 1f
        return min(viewW / contentW.toFloat(), viewH / contentH.toFloat())
    }

    /** Maximum zoom relative to the fitted base (1f). */
    const val MAX_SCALE = 8f

    /** Scale a double-tap zooms to. */
    const val DOUBLE_TAP_SCALE = 2.5f

    /** Load the next page once within this many items of the end. */
    const val LOAD_MORE_WITHIN = 5

    /**
     * 1f is the fitted base, so zooming out never goes below fit.
     */
    fun clampZoom(zoom: Float): Float = zoom.coerceIn(1f, MAX_SCALE)

    /**
     * Clamps a pan [offset] on one axis. If the content is smaller than the view it centres;
     * otherwise the content's edges can never be pushed past the view edges.
     */
    fun clampOffset(offset: Float, viewSize: Float, contentSize: Float): Float {
        // Content smaller than the view is always centred and the given offset is ignored. View
        // 1000 with content 600 gives 200.
        if (contentSize <= viewSize) return (viewSize - contentSize) / 2f
        // View 1000 with content 1500 allows offsets from -500 to 0.
        return offset.coerceIn(viewSize - contentSize, 0f)
    }

    /**
     * Whether a horizontal pan can move further in [direction] (negative = left, positive = right,
     * as View.canScrollHorizontally counts it) without overshooting the image — i.e. it isn't
     * sitting on that edge.
     */
    fun canPan(direction: Int, offset: Float, viewSize: Float, contentSize: Float): Boolean {
        // A half-pixel tolerance keeps float rounding at an edge from counting as room to pan.
        if (contentSize <= viewSize + 0.5f) return false
        return if (direction < 0) {
            // revealing content on the left (a rightward drag) raises the offset to 0; stop at the
            // left edge.
            offset < -0.5f
        } else {
            // revealing content on the right (a leftward drag) lowers the offset; stop at the right
            // edge.
            offset > viewSize - contentSize + 0.5f
        }
    }

    /**
     * Scale a double-tap toggles to: zooms in to [DOUBLE_TAP_SCALE] from the fitted base, but returns
     * a zoomed image to the fitted base.
     */
    fun doubleTapTarget(zoom: Float): Float =
        if (zoom < 1.1f) DOUBLE_TAP_SCALE else 1f

    /**
     * Whether the pager should request the next page now: the user is within [LOAD_MORE_WITHIN]
     * items of the end, a further page exists, and a load isn't already in flight.
     */
    fun shouldLoadMore(position: Int, count: Int, loading: Boolean, hasMore: Boolean): Boolean =
        hasMore && !loading && count > 0 && position >= count - LOAD_MORE_WITHIN

    /** URL of a backup file for [source] under [baseUrl]. */
    fun backupFileUrl(baseUrl: String, source: PhotoSource): HttpUrl =
        (baseUrl.trimEnd('/') + "/").toHttpUrl().newBuilder()
            .addPathSegments("backup/file.runic")
            .addQueryParameter("snapshot_id", source.snapshotId)
            .addQueryParameter("set", source.set)
            .addQueryParameter("path", source.path)
            .build()

    /** `m:ss` (or `h:mm:ss`) from a millisecond position. */
    fun clock(ms: Long): String {
        // Negative positions show as 0:00, and milliseconds are dropped. 3725000 ms gives 1:02:05.
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }
}
