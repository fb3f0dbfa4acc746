package com.jalnevia.strata.ui.backup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

// The producer lambdas for the Activity-scoped view model delegate.

/** The Activity's store, so the ViewModel is shared with the Activity. */
internal class ActivityStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {

    /**
     * Calls requireActivity, so it throws if the fragment isn't attached when invoked.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
