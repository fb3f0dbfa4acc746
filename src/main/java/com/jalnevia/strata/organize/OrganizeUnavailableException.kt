package com.jalnevia.strata.organize

import java.io.IOException

/**
 * Organising is not something the server can currently provide. The message says why, in words
 * that can be shown as they are.
 */
class OrganizeUnavailableException(message: String) : IOException(message)
