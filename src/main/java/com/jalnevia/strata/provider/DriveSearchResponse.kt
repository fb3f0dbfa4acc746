package com.jalnevia.strata.provider

/** The answer of a drive search; [results] stays null when the server omits it. */
data class DriveSearchResponse(val results: List<DriveSearchResult>? = null)
