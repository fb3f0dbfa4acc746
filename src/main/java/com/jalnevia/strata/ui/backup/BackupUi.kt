package com.jalnevia.strata.ui.backup

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

/**
 * The screen-side half of one-shot [BackupViewModel.Event] delivery.
 */
object BackupUi {

    /**
     * Consumes the pending message of [event] and passes it to [handle]
     * (default: snackbar).
     *
     * Single-consumer guard: unless [fragment] is the top-most attached fragment
     * in its parent manager, nothing is consumed, so the message stays for the
     * screen on top.
     */
    fun show(
        fragment: Fragment,
        event: BackupViewModel.Event<String>,
        handle: (String) -> Unit = { snack(fragment, it) },
    ) {
        // Only added fragments that still have a view count, so one whose view is destroyed cannot
        // be the top.
        val top = fragment.parentFragmentManager.fragments
            .lastOrNull { it.isAdded && it.view != null }
        // Identity check; an empty manager gives null here, so nothing is consumed.
        if (top !== fragment) return
        event.consume()?.let(handle)
    }

    fun snack(fragment: Fragment, text: String) {
        // No snackbar without a view, such as after onDestroyView.
        val view = fragment.view ?: return
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
    }
}
