/*
 * Lenient Gson readers: text and long give null for a missing or mistyped field, array gives an
 * empty array, and obj gives null for anything but an object.
 */
package com.jalnevia.strata.nativebridge

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.long(name: String): Long? = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong

fun JsonObject.array(name: String): JsonArray = get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

fun JsonElement.obj(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject
