package com.jalnevia.strata.provider

import java.io.IOException
import java.util.concurrent.CancellationException

/** Cancellation is a RuntimeException, so it is rethrown before the failures below are swallowed. */
internal suspend fun followChanges(drive: DriveAccess) {
  try {
    // Fetching server features sits inside the try, so its failures are swallowed like sync
    // failures.
    DriveChangeFollower(drive).sync(drive.repository.serverFeatures())
  } catch (e: CancellationException) {
    throw e
  } catch (e: IOException) {
    // Sync failures are ignored.
  } catch (e: RuntimeException) {
    // Sync failures are ignored.
  }
}
