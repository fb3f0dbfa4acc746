package com.jalnevia.strata.provider

/** Fetches the write base for [path]. */
internal suspend fun openDocumentBase(files: DriveFiles, path: String): WriteBase = files.writeBase(path)
