package com.jalnevia.strata.provider

import android.provider.DocumentsContract
import java.io.IOException

/** Loads the signed-in account into [drive] and notifies observers of the roots. */
internal suspend fun loadAccount(drive: DriveAccess, provider: StrataDocumentsProvider) {
  try {
    // Exceptions other than IOException propagate without recording the attempt time.
    drive.account = drive.repository.me()
    drive.accountLoadedAt = System.currentTimeMillis()
    // Roots observers are notified only after a successful load.
    provider.ctx.contentResolver.notifyChange(DocumentsContract.buildRootsUri("com.jalnevia.strata.documents"), null)
  } catch (e: IOException) {
    // The attempt time is recorded even when loading fails.
    drive.accountLoadedAt = System.currentTimeMillis()
  }
}
