package com.jalnevia.strata.data

import com.google.gson.JsonObject
import java.io.IOException

/**
 * A non-2xx response from Strata.
 *
 * The envelope fields (`code`, `next_seq`, `usage_state`) may be absent,
 * which is why they are all `?`. Pairs with [StrataErrorInterceptor].
 */
open class StrataApiException(
    val httpStatus: Int,
    val code: String?,
    message: String,
    val mfaRequired: Boolean = false,
    val body: JsonObject? = null,
) : IOException(message) {
    /**
     * Only 401 counts, so a 403 or any other status gives false.
     */
    val isUnauthorized: Boolean get() = httpStatus == 401

    /** The server (or a failed refresh) ended the session: code `session_expired`. */
    val isSessionExpired: Boolean get() = code == ApiErrors.CODE_SESSION_EXPIRED

    /** `next_seq` from the error body, if it is a number. */
    val nextSeq: Long? get() = body?.get("next_seq")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong

    /**
     * Any JSON primitive passes, so a number or boolean comes back as its string form, while
     * objects, arrays and JSON null give null.
     */
    val usageState: String? get() = body?.get("usage_state")?.takeIf { it.isJsonPrimitive }?.asString
}
