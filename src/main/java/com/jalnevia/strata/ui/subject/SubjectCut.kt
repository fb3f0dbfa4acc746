package com.jalnevia.strata.ui.subject

import android.graphics.Bitmap
import com.jalnevia.strata.ui.editor.PixelRect
import com.jalnevia.strata.ui.viewer.ViewerMath

/** Calculos del recorte de sujetos. */
object SubjectCut {

    /** Lado de referencia de la imagen de trabajo. */
    const val WORK_EDGE = 1536

    /** Alfa minimo para contar un pixel como parte del objeto. */
    const val ALPHA_THRESHOLD = 32

    /** Tamaño de trabajo para una foto de [width] x [height], con [WORK_EDGE] como lado de referencia. */
    fun workSize(width: Int, height: Int): Pair<Int, Int> = ViewerMath.targetSize(width, height, WORK_EDGE)

    /** La foto en ARGB_8888 y en tamaño de trabajo. Si ya viene así y en tamaño, se devuelve tal cual. */
    fun workCopy(photo: Bitmap): Bitmap {
        val (width, height) = workSize(photo.width, photo.height)
        // Only a photo that is not ARGB_8888 is copied, so the result can be the same object as
        // photo.
        val argb = if (photo.config == Bitmap.Config.ARGB_8888) {
            photo
        } else {
            photo.copy(Bitmap.Config.ARGB_8888, false)
        }
        if (width == argb.width && height == argb.height) return argb
        return Bitmap.createScaledBitmap(argb, width, height, true)
    }

    /** Nombre de archivo seguro: lo que no sea letra, número, punto, guion o guion bajo pasa a '_', con 60 caracteres como mucho. */
    fun fileName(name: String): String {
        // Each disallowed character becomes one '_', so "my cat!.png" gives "my_cat_.png".
        // Truncation comes after replacing.
        val clean = name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
        return clean.ifEmpty { "subject" }
    }

    /** Que forma atender cuando el dedo cae en ([x], [y]): de las que lo contienen, la de menor area; si no lo contiene ninguna, la de mayor area. Null si no hay formas. */
    fun pick(subjects: List<SubjectBox>, x: Float, y: Float): Int? {
        if (subjects.isEmpty()) return null
        // The smallest containing box wins, so a shape nested inside a bigger one stays reachable.
        // On equal area the first index wins.
        val hit = subjects.indices.filter { subjects[it].contains(x, y) }
        return if (hit.isNotEmpty()) hit.minBy { subjects[it].area } else subjects.indices.maxBy { subjects[it].area }
    }

    /** Rectangulo que encierra los pixeles con alfa >= [threshold], ampliado [padding] y recortado a la imagen; null si no hay ninguno. */
    fun opaqueBounds(
        argb: IntArray,
        width: Int,
        height: Int,
        threshold: Int = ALPHA_THRESHOLD,
        padding: Int = 4,
    ): PixelRect? {
        // Min starts past the range and max at -1, so the first opaque pixel sets all four. maxX
        // still -1 means no pixel passed.
        var minX = width
        var maxX = -1
        var minY = height
        var maxY = -1
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                // argb is row-major, width x height. ushr gives alpha 0..255 without sign
                // extension.
                if ((argb[row + x] ushr 24) >= threshold) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        if (maxX < 0) return null
        // Right and bottom are exclusive. One opaque pixel at (10,5) in 100x100 with padding 4
        // gives (6,1,15,10).
        return PixelRect(
            maxOf(0, minX - padding),
            maxOf(0, minY - padding),
            minOf(width, maxX + 1 + padding),
            minOf(height, maxY + 1 + padding),
        )
    }

    /** Pasa un punto de la vista a coordenadas de la foto; con escala no positiva devuelve (0, 0). */
    fun toPhoto(viewX: Float, viewY: Float, offsetX: Float, offsetY: Float, scale: Float): Pair<Float, Float> {
        if (scale <= 0f) return 0f to 0f
        return (viewX - offsetX) / scale to (viewY - offsetY) / scale
    }
}
