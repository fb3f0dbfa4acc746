package com.jalnevia.strata.ui.subject

import android.content.Context
import android.graphics.Bitmap

/**
 * Busca las formas (sujetos) de una imagen.
 *
 * Todo lo que entra y sale son datos de la app: un [Bitmap], una lista de [FoundSubject].
 */
interface SubjectFinder {

    /**
     * Prepara el motor, avisando su estado por [onState], y responde si quedo listo.
     */
    suspend fun ready(context: Context, onState: (SubjectModelState) -> Unit): Boolean

    /**
     * Ubica las formas de [work].
     * Una lista vacia significa que no parece haber nada, no que algo fallo.
     */
    suspend fun find(work: Bitmap): List<FoundSubject>
}
