package com.jalnevia.strata.provider

import kotlinx.coroutines.runBlocking

/** Runs [block] on the calling thread, blocking it until the result is ready. */
internal fun blocking(block: suspend () -> Any?): Any? = runBlocking { block() }
