package com.jalnevia.strata.restore

import com.google.gson.JsonObject

/** Lenient JsonObject field helpers shared by the viewer parsers. */
internal fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * Only JSON numbers count; a quoted "5" gives null.
 */
internal fun JsonObject.long(name: String): Long? =
    get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
