package com.jalnevia.strata.provider

import com.jalnevia.strata.data.FileItem
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout

// Folder listings give up after eight seconds instead of waiting forever.
internal suspend fun withChildDocumentsTimeout(
    load: Deferred<List<FileItem>>,
): List<FileItem> = withTimeout(8_000L) { load.await() }
