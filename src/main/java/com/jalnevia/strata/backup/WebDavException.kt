package com.jalnevia.strata.backup

import java.io.IOException

/** A WebDAV protocol failure carrying the HTTP status that caused it. */
class WebDavException(
    val status: Int,
    message: String,
) : IOException(message)
