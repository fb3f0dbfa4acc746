package com.jalnevia.strata.data

/** Body of sharing/revoke.runic: the id of the link to revoke. */
data class RevokeLinkRequest(val id: String)
