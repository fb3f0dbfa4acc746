/*
 * Exports the call log as a JSON archive. Rows are read oldest first and mapped lazily to one
 * JsonObject each. writeArchive consumes them while the cursor is open, and generate returns
 * whatever writeArchive returns.
 */
package com.jalnevia.strata.backup.sets

import android.Manifest
import android.content.Context
import android.provider.CallLog
import com.google.gson.JsonObject
import java.io.File
import java.io.OutputStream
import kotlin.sequences.emptySequence
import kotlin.sequences.generateSequence

class CallsSource(
    context: Context,
    workDir: File,
) : GeneratedSource(context, workDir) {
    override val set = "calls"
    override val fileName = "calls.json"
    override val mime = "application/json"

    override fun generate(out: OutputStream): Int {
        if (!granted(Manifest.permission.READ_CALL_LOG)) throw SecurityException("Call log permission is off")
        val cols = arrayOf(
            CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NEW,
        )
        // A null cursor still produces an archive, with an empty entry sequence.
        val cursor = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, cols, null, null,
            "${CallLog.Calls.DATE} ASC",
        ) ?: return writeArchive(out, "strata-calls", emptySequence())

        // The sequence yields the cursor itself until moveToNext fails, so it can be walked only
        // once, in order, and before use closes the cursor.
        return cursor.use { c ->
            val entries = generateSequence { if (c.moveToNext()) c else null }
                .map { row ->
                    JsonObject().apply {
                        addProperty("number", c.getString(0))
                        addProperty("date", c.getLong(1))
                        addProperty("duration_s", c.getLong(2))
                        addProperty("type", c.getInt(3))
                        // The name is left out, not written as null, when the call has no cached
                        // name.
                        c.getString(4)?.let { addProperty("name", it) }
                        addProperty("new", c.getInt(5) != 0)
                    }
                }
            writeArchive(out, "strata-calls", entries)
        }
    }
}
