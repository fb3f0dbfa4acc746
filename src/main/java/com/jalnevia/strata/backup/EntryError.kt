package com.jalnevia.strata.backup

import com.google.gson.JsonObject

data class EntryError(
    val set: String,
    val path: String,
    val message: String,
    val code: String? = null,
) {
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("set", set)
        addProperty("path", path)
        addProperty("message", message)
        code?.let { addProperty("code", it) }
    }

    companion object {
        fun fromJson(o: JsonObject) = EntryError(
            set = o.str("set").orEmpty(),
            path = o.str("path").orEmpty(),
            message = o.str("message").orEmpty(),
            code = o.str("code"),
        )
    }
}
