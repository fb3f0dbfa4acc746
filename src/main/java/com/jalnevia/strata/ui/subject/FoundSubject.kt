package com.jalnevia.strata.ui.subject

import android.graphics.Bitmap

/** Lo que [SubjectFinder] devuelve por cada forma: su caja y su bitmap. */
class FoundSubject(val box: SubjectBox, val bitmap: Bitmap)
