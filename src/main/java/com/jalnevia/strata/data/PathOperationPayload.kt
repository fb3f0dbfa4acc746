package com.jalnevia.strata.data

/** Queued delete or trash operation: the drive path it acts on. */
data class PathOperationPayload(val path: String)
