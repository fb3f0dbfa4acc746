package com.jalnevia.strata.ui.subject

/**
 * The single place the app learns how to find a subject: everything asks the one
 * [SubjectFinder] held here.
 */
object Subjects {

    var finder: SubjectFinder = PlayServicesSubjects
        private set

    /** Install an alternative finder. */
    fun use(stand: SubjectFinder) {
        finder = stand
    }

    /**
     * Puts back the Play Services finder that is installed at start.
     */
    fun reset() {
        finder = PlayServicesSubjects
    }
}
