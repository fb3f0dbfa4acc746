package com.jalnevia.strata.ui.backup

/** Permission-grant predicate for the call log permissions. */
internal class CallLogGrantCheck(private val f: RestoreFragment) : (String) -> Boolean {
    /**
     * Delegates every check to the fragment; nothing is cached here.
     */
    override fun invoke(perm: String): Boolean = f.isGranted(perm)
}
