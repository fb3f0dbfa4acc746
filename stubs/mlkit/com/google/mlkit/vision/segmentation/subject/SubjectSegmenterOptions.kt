// Stand-in for ML Kit's subject segmentation options (com.google.mlkit:subject-segmentation, which no
// registry here serves): only the builder calls the app makes.
package com.google.mlkit.vision.segmentation.subject

/** What a [SubjectSegmenter] reports: with [subjectResultOptions], each subject, and its bitmap when asked for. */
class SubjectSegmenterOptions private constructor(val subjectResultOptions: SubjectResultOptions?) {

    class Builder {
        private var subjects: SubjectResultOptions? = null

        fun enableMultipleSubjects(options: SubjectResultOptions): Builder = apply { subjects = options }

        fun build() = SubjectSegmenterOptions(subjects)
    }

    class SubjectResultOptions private constructor(val subjectBitmap: Boolean) {
        class Builder {
            private var bitmap = false

            fun enableSubjectBitmap(): Builder = apply { bitmap = true }

            fun build() = SubjectResultOptions(bitmap)
        }
    }
}
