package com.jalnevia.strata.ui.editor

import com.jalnevia.strata.ui.subject.SubjectModelState

/** Ignores the subject model state it is handed. */
internal fun eraseObjectFound(subject: SubjectModelState) {
}
