package com.jalnevia.strata.account.pim

import java.io.IOException

/**
 * A non-2xx PIM response, carrying the HTTP status and the error `code` when present.
 *
 * @property httpStatus the HTTP status code.
 * @property code the error code (e.g. `uid_conflict`), if any.
 * @property currentEtag the current server ETag, if any.
 * @property holderName the holder of the conflicting resource, if any.
 */
public class PimHttpException(
    public val httpStatus: Int,
    public val code: String?,
    message: String,
    public val currentEtag: String? = null,
    public val holderName: String? = null,
) : IOException(message) {

    /** Whether this was a 412 Precondition Failed. */
    public val isPreconditionFailed: Boolean get() = httpStatus == 412

    /** Whether this was a 409 with the `uid_conflict` code. */
    public val isUidConflict: Boolean get() = httpStatus == 409 && code == "uid_conflict"

    /** Whether the sync token expired (HTTP 410). */
    public val isSyncTokenExpired: Boolean get() = httpStatus == 410

    /** Whether the resource was not found (404). */
    public val isNotFound: Boolean get() = httpStatus == 404

    /** Whether the request was unauthorized (401). */
    public val isAuth: Boolean get() = httpStatus == 401
}
