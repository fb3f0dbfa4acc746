package com.jalnevia.strata.platform

/**
 * What a keyboard chord means to the app.
 */
enum class DriveKeyAction { UPLOAD, NEW_FOLDER, SEARCH, REFRESH, DELETE }
