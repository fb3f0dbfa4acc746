/*
 * Formats an invite as "recipient -> vault", with "unknown" for a missing recipient.
 */
package com.jalnevia.strata

internal object InviteLabel : (Map<String, Any?>) -> CharSequence {
    override fun invoke(invite: Map<String, Any?>): CharSequence = "${invite["recipient_username"] ?: "unknown"} -> ${invite["vault_id"] ?: ""}"
}
