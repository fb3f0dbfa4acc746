package com.jalnevia.strata.ui.subject

import android.content.Context
import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import kotlinx.coroutines.withTimeoutOrNull

/** [SubjectFinder] sobre la segmentacion de sujetos de ML Kit. */
object PlayServicesSubjects : SubjectFinder {

    /** Cuanto se espera a la segmentacion antes de darla por fallida. */
    const val FIND_TIMEOUT_MS = 30_000L

    override suspend fun ready(context: Context, onState: (SubjectModelState) -> Unit): Boolean =
        SubjectModel.ensure(context, onState)

    override suspend fun find(work: Bitmap): List<FoundSubject> {
        // A new client for each call, closed in finally on success, timeout or failure.
        val segmenter = SubjectSegmentation.getClient(SubjectModel.OPTIONS)
        try {
            // A timeout gives null, reported as FAILED, so it never looks like the empty list that
            // means nothing was found.
            val result = withTimeoutOrNull(FIND_TIMEOUT_MS) {
                // Rotation 0: the bitmap is taken as upright.
                segmenter.process(InputImage.fromBitmap(work, 0)).await()
            } ?: throw SubjectUnavailableException(
                SubjectUnavailableException.Kind.FAILED,
                "The segmentation did not answer",
            )
            // Los que no traen bitmap se quedan afuera.
            return result.subjects.mapNotNull { subject ->
                subject.bitmap?.let {
                    FoundSubject(SubjectBox(subject.startX, subject.startY, subject.width, subject.height), it)
                }
            }
        } finally {
            segmenter.close()
        }
    }
}
