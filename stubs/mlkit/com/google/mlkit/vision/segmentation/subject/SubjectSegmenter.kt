// Stand-in for ML Kit's SubjectSegmenter (com.google.mlkit:subject-segmentation, which no registry here
// serves). Not the model: it takes the subject to be the largest connected region whose colours differ
// from those along the image's border.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executors

/**
 * Marks the border's colours at 16 levels a channel, flood-fills the largest 4-connected region of
 * other colours on a daemon pool, and reports its bounding box, with an opaque cut-out when a
 * bitmap is wanted.
 */
class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi, Closeable {

    /** The module Play Services installs for it. */
    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("subject_segment", 1L))

    /** Segments [image] off the calling thread, as the model does. */
    fun process(image: InputImage): Task<SubjectSegmentationResult> =
        Tasks.call(worker) { segment(requireNotNull(image.bitmapInternal) { "only bitmap images, as the app gives" }) }

    /**
     * Releases nothing here, whereas ML Kit's segmenter frees its model on close.
     */
    override fun close() = Unit

    private fun segment(bitmap: Bitmap): SubjectSegmentationResult {
        val wanted = options.subjectResultOptions ?: return SubjectSegmentationResult(emptyList())
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // The border's colours, 16 levels a channel, each taken with its neighbouring levels.
        val border = BooleanArray(LEVELS * LEVELS * LEVELS)
        fun mark(c: Int) {
            val r = (c shr 16 and 0xFF) / STEP; val g = (c shr 8 and 0xFF) / STEP; val b = (c and 0xFF) / STEP
            for (dr in -1..1) for (dg in -1..1) for (db in -1..1) {
                if (r + dr in 0 until LEVELS && g + dg in 0 until LEVELS && b + db in 0 until LEVELS) {
                    border[((r + dr) * LEVELS + g + dg) * LEVELS + b + db] = true
                }
            }
        }
        for (x in 0 until w) { mark(pixels[x]); mark(pixels[(h - 1) * w + x]) }
        for (y in 0 until h) { mark(pixels[y * w]); mark(pixels[y * w + w - 1]) }
        val differs = BooleanArray(w * h) {
            val c = pixels[it]
            !border[(((c shr 16 and 0xFF) / STEP) * LEVELS + (c shr 8 and 0xFF) / STEP) * LEVELS + (c and 0xFF) / STEP]
        }

        // The largest 4-connected region of differing pixels.
        val region = IntArray(w * h) { -1 }
        val queue = IntArray(w * h)
        var best = -1; var bestSize = 0
        for (start in differs.indices) {
            if (!differs[start] || region[start] >= 0) continue
            var head = 0; var tail = 0
            queue[tail++] = start; region[start] = start
            while (head < tail) {
                val p = queue[head++]
                val x = p % w
                for (q in intArrayOf(p - w, p + w, if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1)) {
                    if (q in 0 until w * h && differs[q] && region[q] < 0) { region[q] = start; queue[tail++] = q }
                }
            }
            if (tail > bestSize) { best = start; bestSize = tail }
        }
        if (best < 0) return SubjectSegmentationResult(emptyList())

        var left = w; var top = h; var right = -1; var bottom = -1
        for (p in region.indices) if (region[p] == best) {
            val x = p % w; val y = p / w
            if (x < left) left = x; if (x > right) right = x
            if (y < top) top = y; if (y > bottom) bottom = y
        }
        val sw = right - left + 1
        val sh = bottom - top + 1
        val cut = if (!wanted.subjectBitmap) null else {
            val out = IntArray(sw * sh) { i ->
                val p = (top + i / sw) * w + left + i % sw
                if (region[p] == best) pixels[p] or (0xFF shl 24) else 0
            }
            Bitmap.createBitmap(out, sw, sh, Bitmap.Config.ARGB_8888)
        }
        // At most one subject comes back, while ML Kit reports each subject it finds when multiple
        // subjects are enabled.
        return SubjectSegmentationResult(listOf(Subject(left, top, sw, sh, cut)))
    }

    private companion object {
        const val LEVELS = 16
        const val STEP = 256 / LEVELS
        val worker = Executors.newCachedThreadPool { Thread(it, "subject-segmenter").apply { isDaemon = true } }
    }
}
