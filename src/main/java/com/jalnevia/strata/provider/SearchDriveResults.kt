/*
 * Searches the drive, returning an empty list when results are absent.
 */
package com.jalnevia.strata.provider

internal suspend fun searchDriveResults(
    drive: DriveAccess,
    clean: String,
): List<DriveSearchResult> = drive.search.search(clean).results.orEmpty()
