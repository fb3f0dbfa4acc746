package com.jalnevia.strata.ui.backup

import android.content.Context

import com.jalnevia.strata.data.ServerJob
import com.jalnevia.strata.data.StrataRepository

/** Calls the v13 cancel primitive on the server. Returns the resulting ServerJob. */
suspend fun cancelCopyJob(context: Context, jobId: String): ServerJob? =
    StrataRepository(context).v13().cancelJob(jobId)
