package com.jalnevia.strata.ui.backup

/** Permission-grant predicate used by the result actions. */
internal class ResultActionsGrantCheck(private val f: RestoreFragment) : (String) -> Boolean {
    /**
     * Delegates every check to the fragment; nothing is cached here.
     */
    override fun invoke(perm: String): Boolean = f.isGranted(perm)
}
