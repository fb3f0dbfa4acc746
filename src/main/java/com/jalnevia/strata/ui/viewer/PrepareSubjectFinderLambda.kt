/*
 * Runs the subject finder's ready step with ReadyCallback, which discards every state update.
 */
package com.jalnevia.strata.ui.viewer

import android.content.Context
import com.jalnevia.strata.ui.subject.Subjects
import kotlinx.coroutines.CoroutineScope

// Prepares the subject finder; any failure is swallowed.
internal class PrepareSubjectFinderLambda(private val app: Context?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching also catches the NullPointerException that app!! throws when no context was
        // given.
        runCatching { Subjects.finder.ready(app!!, ReadyCallback) }
    }
}
