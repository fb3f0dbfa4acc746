package com.jalnevia.strata.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import okhttp3.Response
import java.io.IOException

/**
 * Turns a failed HTTP response into a [StrataApiException].
 *
 * Pulls the message out of the body, tolerates HTML error bodies and empty
 * bodies, and promotes a 401 carrying `key_missing` into
 * [KeyMissingException].
 *
 * [parse] is pure; [fromResponse] is the convenience wrapper the call sites
 * use.
 */
object ApiErrors {

    /** Error code that, on a 401, maps to [KeyMissingException]. */
    const val CODE_KEY_MISSING = "key_missing"

    /** Error code for an expired session. */
    const val CODE_SESSION_EXPIRED = "session_expired"

    /** Only the head of an error body is read. */
    private const val PEEK_BYTES = 16 * 1024L

    private val gson = Gson()

    /**
     * Build the exception for a failed response.
     *
     * @param httpStatus the response code.
     * @param body the (possibly null/empty) error body.
     * @param fallbackReason the HTTP reason phrase, used only when the body
     *   carries no usable message.
     */
    fun parse(
        httpStatus: Int,
        body: String?,
        fallbackReason: String? = null,
    ): StrataApiException {
        // The structured envelope exists only when the body parses as JSON.
        val envelope = body
            ?.takeIf { it.isNotBlank() }
            ?.let {
                // A malformed body gives a null envelope instead of throwing, so the message falls
                // through to the raw text or the reason phrase.
                try {
                    gson.fromJson(it, ErrorEnvelope::class.java)
                } catch (e: JsonSyntaxException) {
                    null
                }
            }

        // The body as a raw JSON object, when it is one.
        val raw: JsonObject? = body
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject

        // Fallback order: envelope message, then plain body text, then reason phrase, then the
        // default. For example, a 502 with an HTML body and reason "Bad Gateway" yields "Bad
        // Gateway". With an empty reason it yields "The server had a problem (HTTP 502)".
        val message = envelope?.message?.takeIf { it.isNotBlank() }
            // Not JSON (an HTML error page from a CDN, a plain-text 502) —
            // keep it only if it doesn't look like JSON or markup.
            ?: body?.trim()
                ?.takeIf { it.isNotBlank() && !it.startsWith("{") && !it.startsWith("<") }
            ?: fallbackReason?.takeIf { it.isNotBlank() }
            ?: defaultMessage(httpStatus)

        // This is null whenever the body is not a JSON envelope, so such a response can never
        // become KeyMissingException.
        val code = envelope?.code

        return when {
            // Both conditions are required. A 403 carrying key_missing stays a plain
            // StrataApiException with errorCode set.
            httpStatus == 401 && code == CODE_KEY_MISSING ->
                KeyMissingException(message, raw)
            else -> StrataApiException(
                httpStatus = httpStatus,
                code = code,
                message = message,
                mfaRequired = envelope?.mfa_required ?: false,
                body = raw,
            )
        }
    }

    /**
     * Build the exception for a failed response. Reads at most [PEEK_BYTES]
     * of the body without consuming it.
     */
    fun fromResponse(response: Response): StrataApiException {
        // peekBody leaves the body unconsumed, so the caller can still read it. An IOException
        // just drops the body and falls back to the reason phrase.
        val body = try {
            response.peekBody(PEEK_BYTES).string()
        } catch (e: IOException) {
            null
        }
        return parse(
            httpStatus = response.code,
            body = body,
            fallbackReason = response.message,
        )
    }

    /** Whether [response] is a 401 carrying the `key_missing` code. */
    fun isKeyMissing(response: Response): Boolean =
        response.code == 401 && fromResponse(response) is KeyMissingException

    /** Used only when neither the body nor the reason phrase carried a message. */
    private fun defaultMessage(status: Int): String = when {
        // The when branches are checked top to bottom. Codes not listed, such as 400, get the
        // generic "Request failed" text.
        status == 401 -> "Sign in again"
        status == 403 -> "You do not have access to that"
        status == 404 -> "Not found"
        status == 410 -> "That link has reached its download limit"
        status == 413 -> "That file is too large"
        status == 423 -> "Locked; try again later"
        status == 429 -> "Too many requests; slow down"
        status in 500..599 -> "The server had a problem (HTTP $status)"
        else -> "Request failed (HTTP $status)"
    }
}
