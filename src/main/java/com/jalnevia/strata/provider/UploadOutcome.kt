package com.jalnevia.strata.provider

// Result of a finished upload.
data class UploadOutcome(
    val path: String,
    val version: String?,
    val size: Long,
    val uploadedBytes: Long,
    val reusedBytes: Long,
    val renamed: Boolean,
)
