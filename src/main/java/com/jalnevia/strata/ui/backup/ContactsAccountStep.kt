package com.jalnevia.strata.ui.backup

/** Step of [RestoreFragment.start]: account picker (contacts only) — wraps the permission step. */
internal class ContactsAccountStep(
    private val sets: Set<String>,
    private val f: RestoreFragment,
    private val withPermissions: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Selections without contacts skip the account picker and go straight to permissions.
        if ("contacts" in sets) f.chooseContactsAccount(withPermissions) else withPermissions()
    }
}
