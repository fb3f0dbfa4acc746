package com.jalnevia.strata.backup

import com.google.gson.JsonArray

fun JsonArray?.orEmptyArray(): JsonArray = this ?: JsonArray()
