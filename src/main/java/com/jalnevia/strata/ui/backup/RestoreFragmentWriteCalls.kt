package com.jalnevia.strata.ui.backup

import android.content.Context

import com.jalnevia.strata.R
import com.jalnevia.strata.nativebridge.CallLogWriter

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write the archive's call-log rows through [CallLogWriter] and report the outcome in a snackbar. */
internal suspend fun RestoreFragment.writeCalls(app: Context, archive: String) {
    val outcome =
        withContext(Dispatchers.IO) {
            // Reading and writing run off the main thread; any failure, including the read, is
            // caught into the Result.
            runCatching { CallLogWriter(app).write(File(archive).readText(Charsets.UTF_8)) }
        }
    outcome.onSuccess { s ->
        BackupUi.snack(this, getString(R.string.nb_calllog_done, s.added, s.skipped))
        lastResult?.let { showResultActions(it) }
    }
    outcome.exceptionOrNull()?.let {
        // An exception without a message shows its class name instead.
        BackupUi.snack(this, getString(R.string.nb_error, it.message ?: it.javaClass.simpleName))
    }
}
