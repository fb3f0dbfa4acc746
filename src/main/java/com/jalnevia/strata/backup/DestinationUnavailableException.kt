package com.jalnevia.strata.backup

import java.io.IOException

/**
 * A destination reported a condition that re-running cannot fix, such as a missing stored
 * password: the destination must be **edited**, not backed up again.
 * The message is the user-visible text.
 */
class DestinationUnavailableException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
