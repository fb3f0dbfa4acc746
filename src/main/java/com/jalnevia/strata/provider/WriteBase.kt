package com.jalnevia.strata.provider

/**
 * The base a write starts from: the version the file was synced with, or the
 * statement that it did not exist yet.
 */
data class WriteBase(val version: String?, val existed: Boolean)
