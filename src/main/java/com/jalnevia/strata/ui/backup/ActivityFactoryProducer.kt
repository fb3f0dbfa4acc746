/*
 * Hands out the hosting Activity's default ViewModel factory, looked up each time it is invoked.
 */
package com.jalnevia.strata.ui.backup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** The Activity's default ViewModel factory. */
internal class ActivityFactoryProducer(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {

    /**
     * Throws if the fragment is detached at call time.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
