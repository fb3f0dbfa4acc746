package com.jalnevia.strata.provider

import java.io.File
import kotlinx.coroutines.Deferred

/** Waits for [job] and returns its file. */
internal suspend fun hydrate(job: Deferred<File>): File = job.await()
