package com.jalnevia.strata.data

/**
 * Always reports status 401 with error code session_expired, whatever the message.
 */
class SessionExpiredException(message: String) : StrataApiException(
    statusCode = 401,
    errorCode = "session_expired",
    responseUserMessage = message
)
