/*
 * Subclasses IOException with only a message, so IOException handlers also catch it.
 */
package com.jalnevia.strata.provider

import java.io.IOException

class BlockIntegrityException(message: String) : IOException(message)
