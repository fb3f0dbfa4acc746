package com.jalnevia.strata.ui.viewer

import com.jalnevia.strata.ui.subject.SubjectModelState

// State callback for SubjectFinder.ready that ignores every update.
internal object ReadyCallback : (SubjectModelState) -> Unit {
    /**
     * The body is empty, and the object holds no state, so one instance serves every ready call.
     */
    override fun invoke(state: SubjectModelState) {}
}
