package com.jalnevia.strata.backup

import java.io.IOException

/** Signals that repository data is corrupt. */
class RepoCorruptException(message: String) : IOException(message)
