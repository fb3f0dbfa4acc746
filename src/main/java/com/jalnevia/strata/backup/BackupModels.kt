package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/** Reads a string field; a missing or JSON-null field gives null. */
internal fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
