package com.jalnevia.strata.backup

import java.io.IOException

/** Thrown when a backup location refuses to accept a name. */
class NameRefusedException(message: String) : IOException(message)
