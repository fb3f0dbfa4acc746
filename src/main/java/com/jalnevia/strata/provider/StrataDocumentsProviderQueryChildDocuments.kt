package com.jalnevia.strata.provider

import com.jalnevia.strata.data.FileItem
import kotlinx.coroutines.Deferred

/** Waits for the child listing to finish loading. */
internal suspend fun queryChildDocuments(load: Deferred<List<FileItem>>): List<FileItem> = load.await()
