package com.jalnevia.strata.ui.backup

import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.jalnevia.strata.restore.RestorePermissions

// Request the runtime permissions for the selection. If every needed permission
// is already granted, run immediately.
/** Step of [RestoreFragment.start]: requests missing permissions before launching. */
internal class PermissionRequest(
    private val sets: Set<String>,
    private val launch: () -> Unit,
    private val f: RestoreFragment,
) : () -> Unit {
    override fun invoke() {
        // The required list depends on the running SDK level, so it is rebuilt on each call.
        val required = RestorePermissions.forSets(sets, Build.VERSION.SDK_INT)
        val missing = required.filter {
            ContextCompat.checkSelfPermission(f.requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            launch()
        } else {
            // Parked on the fragment so the permission result can run it after the user answers.
            f.pendingRun = launch
            f.restorePermissions.launch(missing.toTypedArray())
        }
    }
}
