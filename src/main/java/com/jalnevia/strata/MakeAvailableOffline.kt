package com.jalnevia.strata

import android.view.View
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.provider.DriveFiles
import java.io.IOException

/**
 * Pins [path] on-device ("Available offline") and reports the result. The progress bar is
 * reset to match the loading state afterwards.
 */
internal suspend fun StrataActivity.makeAvailableOffline(
    drive: DriveAccess,
    path: String,
    name: String,
) {
    try {
        DriveFiles(drive).makeAvailableOffline(path)
        snack(getString(R.string.offline_done, name))
    } catch (e: IOException) {
        // An exception with no message still gives the user a reason.
        snack(getString(R.string.offline_failed, name, e.message ?: "network problem"), isError = true)
    } finally {
        // Runs whether pinning succeeds or fails, so the bar always ends matching
        // viewModel.loading.
        progress.visibility = if (viewModel.loading.value == true) View.VISIBLE else View.INVISIBLE
    }
}
