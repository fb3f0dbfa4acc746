package com.jalnevia.strata.ui.viewer

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.ui.photos.FreedState
import kotlinx.coroutines.CoroutineScope

// Keeps a freed item on the phone and reports the result in a snackbar, or in a
// toast when the fragment has no view any more.
internal class KeepOnPhoneLambda(
    private val app: Context,
    private val freed: FreedItem,
    private val fragment: ViewerFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call takes the app context rather than the fragment's, so it does not depend on the
        // fragment's view.
        val result = FreedState.keepOnPhone(app, listOf(freed))
        // The view is read after keepOnPhone returns, so the message goes to whichever surface
        // exists at that point.
        val view = fragment.view
        if (view != null) {
            Snackbar.make(view, result.message(app), Snackbar.LENGTH_LONG).show()
        } else {
            Toast.makeText(app, result.message(app), Toast.LENGTH_LONG).show()
        }
    }
}
