/*
 * Pairs a job ID string with a path string.
 */
package com.jalnevia.strata.data

data class RestoreToDriveStart(val jobId: String, val path: String)
