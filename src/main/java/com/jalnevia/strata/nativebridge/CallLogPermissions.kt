package com.jalnevia.strata.nativebridge

/** Call-log permissions needed for a restore. */
object CallLogPermissions {
    const val READ_CALL_LOG = "android.permission.READ_CALL_LOG"
    const val WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG"
    val FOR_RESTORE = listOf(READ_CALL_LOG, WRITE_CALL_LOG)

    /**
     * True only when both read and write are granted.
     */
    fun canWrite(granted: (String) -> Boolean): Boolean = FOR_RESTORE.all(granted)
}
