// Stand-in for ML Kit's subject segmentation result and its Subject (com.google.mlkit:subject-segmentation,
// which no registry here serves): the fields the app reads.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap

class SubjectSegmentationResult(val subjects: List<Subject>)

/**
 * One subject: its bounds in the input image ([startX], [startY], [width], [height]) and, when asked
 * for, [bitmap], the subject's pixels over its bounds with everything else transparent.
 */
class Subject(val startX: Int, val startY: Int, val width: Int, val height: Int, val bitmap: Bitmap?)
