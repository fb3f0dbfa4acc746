package com.jalnevia.strata.backup

import java.io.IOException

/** Thrown when the repository is locked. */
class RepoLockedException(message: String) : IOException(message)
