package com.jalnevia.strata.backup.sets

import com.google.gson.JsonObject
import java.io.OutputStream

/** Writes a generated set's JSON document. */
internal object GeneratedArchiveHash {
    /** Writes [json] with the [extra] fields added to a copy of it, as UTF-8; [json] stays as it was. */
    fun writeJson(out: OutputStream, json: JsonObject, extra: Map<String, Any>) {
        val copy = json.deepCopy()
        for ((name, value) in extra) {
            when (value) {
                is Number -> copy.addProperty(name, value)
                is Boolean -> copy.addProperty(name, value)
                else -> copy.addProperty(name, value.toString())
            }
        }
        out.write(copy.toString().toByteArray(Charsets.UTF_8))
    }
}
