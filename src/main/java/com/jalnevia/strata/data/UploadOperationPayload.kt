/*
 * Pairs a local URI string with an optional remote folder, which may be null.
 */
package com.jalnevia.strata.data

data class UploadOperationPayload(
    val localUri: String,
    val remoteFolder: String?,
)
