/*
 * Reads total and available bytes of the external storage directory through StatFs. Any failure
 * yields zeros instead of throwing.
 */
package com.jalnevia.strata.backup

import android.os.Environment
import android.os.StatFs

/** Shared-storage sizes. Best-effort; zeros when unreadable. */
data class PhoneStorage(val totalBytes: Long, val freeBytes: Long) {
    companion object {
        fun read(): PhoneStorage = runCatching {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            PhoneStorage(stat.totalBytes, stat.availableBytes)
        }.getOrDefault(PhoneStorage(0, 0))
    }
}
