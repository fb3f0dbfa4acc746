package com.jalnevia.strata.data

import com.google.gson.JsonObject

/**
 * One account event.
 *
 * [count] is the number of affected items; [sample] carries up to [MAX_SAMPLE]
 * item names. [data] is the raw object for kinds whose context lives there.
 */
data class AccountEvent(
    val eventId: String,
    val kind: String,
    val createdAtMs: Long?,
    val state: String,
    val count: Long,
    val sample: List<String>,
    val deviceId: String?,
    val deviceName: String?,
    val clientId: String?,
    val data: JsonObject?,
) {
    /**
     * This is an exact string match. Any other state value, including one not listed below, counts
     * as not open.
     */
    val isOpen: Boolean get() = state == STATE_OPEN
    /**
     * Only these two kinds count. For example, job_failed and quota_full are false here even when
     * their count is large.
     */
    val isMassChange: Boolean get() = kind == KIND_MASS_DELETE || kind == KIND_MASS_OVERWRITE

    companion object {
        const val MAX_SAMPLE = 10

        const val KIND_MASS_DELETE = "mass_delete"
        const val KIND_MASS_OVERWRITE = "mass_overwrite"
        const val KIND_REWIND_DONE = "rewind_done"
        const val KIND_RESTORE_DONE = "restore_done"
        const val KIND_NEW_DEVICE = "new_device"
        const val KIND_PIM_CHANGED = "pim_changed"
        const val KIND_BACKUP_OVERDUE = "backup_overdue"
        const val KIND_QUOTA_WARNING = "quota_warning"
        const val KIND_QUOTA_FULL = "quota_full"

        const val STATE_OPEN = "open"
        const val STATE_KEPT = "kept"
        const val STATE_DONE = "done"
        const val STATE_RESTORED = "restored"

        const val ACTION_KEEP = "keep"
        const val ACTION_RESTORE = "restore"

        const val KIND_JOB_FAILED = "job_failed"
    }
}
