package com.jalnevia.strata.provider

/** Runs [block], then clears the [key] entry from `refreshing` whether it succeeded or failed. */
internal suspend fun StrataDocumentsProvider.launchOnceJob(block: suspend () -> Unit, key: String) {
  try {
    block()
  } finally {
    // Otherwise a failed or cancelled block would leave its key in refreshing.
    refreshing.remove(key)
  }
}
