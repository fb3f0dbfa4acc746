package com.jalnevia.strata.data

/** Update decision surfaced from the manifest for the installed build. */
data class UpdateDecision(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val required: Boolean,
    val notes: String?,
    val sizeBytes: Long?,
    val sha256: String? = null,
    val signed: Boolean = false,
    val storeUrl: String? = null,
)
