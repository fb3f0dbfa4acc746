package com.jalnevia.strata.backup

import java.io.IOException

/**
 * The run was paused; the message carries the cause's message, or its class name
 * when it has none.
 */
class BackupInterruptedException(cause: Throwable) :
    IOException("Paused: ${cause.message ?: cause.javaClass.simpleName}", cause)
