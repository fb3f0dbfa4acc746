package com.jalnevia.strata.restore

/**
 * Pure decisions for contacts-restore write targets.
 */
object RestoreTargets {

    /**
     * The picker option for the app's own account type: its index in `accountTypes` shifted by one.
     * An absent type folds onto index 0.
     */
    fun defaultContactsChoice(accountTypes: List<String>): Int {
        val i = accountTypes.indexOf("com.jalnevia.strata.account")
        // A type found at index 0 returns 1, so 0 only ever means absent.
        return if (i < 0) 0 else i + 1
    }
}
