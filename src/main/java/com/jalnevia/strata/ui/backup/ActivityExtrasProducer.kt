package com.jalnevia.strata.ui.backup

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/** The extras from [extrasProducer], falling back to the Activity's default creation extras. */
internal class ActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : () -> CreationExtras {

    /**
     * The Activity is read only when no extras producer was given; requireActivity throws if
     * detached.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
