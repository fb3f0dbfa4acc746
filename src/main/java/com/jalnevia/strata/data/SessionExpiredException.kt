/*
 * Reports an expired session as an HTTP 401 API error with code "session_expired".
 */
package com.jalnevia.strata.data

class SessionExpiredException(message: String) : StrataApiException(
    httpStatus = 401,
    code = "session_expired",
    message = message
)
