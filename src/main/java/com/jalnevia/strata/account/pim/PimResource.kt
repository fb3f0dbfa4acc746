package com.jalnevia.strata.account.pim

/** One stored item as handed to the codec: its server file name, server UID (may be absent), ETag, and raw body. */
data class PimResource(val name: String, val uid: String?, val etag: String, val body: String)
