package com.jalnevia.strata.data

import com.google.gson.JsonObject

/**
 * The backend answered 401 `key_missing`: no usable key is held for the account.
 */
class KeyMissingException(message: String, body: JsonObject? = null) :
    StrataApiException(401, "key_missing", message, body = body)
