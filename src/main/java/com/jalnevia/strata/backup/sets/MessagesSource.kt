package com.jalnevia.strata.backup.sets

import android.Manifest
import android.content.Context
import android.provider.Telephony
import com.google.gson.JsonObject
import java.io.File
import java.io.OutputStream

/** Exports the text messages as one `messages.json` archive, oldest first. Requires `READ_SMS`. */
class MessagesSource(context: Context, workDir: File) : GeneratedSource(context, workDir) {
    override val set = "messages"
    override val fileName = "messages.json"
    override val mime = "application/json"

    override fun generate(out: OutputStream): Int {
        if (!granted(Manifest.permission.READ_SMS)) throw SecurityException("SMS permission is off")
        // Positions here match the getters below, 0 to 5.
        val cols = arrayOf(
            Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY,
            Telephony.Sms.TYPE, Telephony.Sms.THREAD_ID, Telephony.Sms.SUBJECT,
        )
        val cursor = context.contentResolver.query(Telephony.Sms.CONTENT_URI, cols, null, null, "${Telephony.Sms.DATE} ASC")
            ?: return writeArchive(out, "strata-messages", emptySequence())
        return cursor.use { c ->
            val items = generateSequence { if (c.moveToNext()) c else null }.map {
                JsonObject().apply {
                    addProperty("address", c.getString(0))
                    addProperty("date", c.getLong(1))
                    addProperty("body", c.getString(2))
                    addProperty("type", c.getInt(3))
                    addProperty("thread_id", c.getLong(4))
                    c.getString(5)?.let { addProperty("subject", it) }
                }
            }
            writeArchive(out, "strata-messages", items)
        }
    }
}
