package com.jalnevia.strata.backup

import java.io.IOException

/** A protocol-level failure. */
class StrataProtocolException(message: String) : IOException(message)
