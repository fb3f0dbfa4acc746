package com.jalnevia.strata.restore

/** One `ContactsContract.Data` row to write: its MIME type and its column values. */
data class ContactRow(val mimeType: String, val values: Map<String, Any?>)
