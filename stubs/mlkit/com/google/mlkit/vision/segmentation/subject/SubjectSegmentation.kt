// Stand-in for ML Kit's SubjectSegmentation entry point (com.google.mlkit:subject-segmentation, which no
// registry here serves).
package com.google.mlkit.vision.segmentation.subject

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}
