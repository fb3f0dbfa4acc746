package com.jalnevia.strata.data

/** The state one poll round returns. */
data class PollAnswer(
    val driveCursor: Long?,
    val driveChanged: Boolean,
    val events: List<AccountEvent>,
    val eventCursor: String?,
    val backups: List<FinishedBackup>,
    val pimToken: String? = null,
    val pimChanged: Boolean = false,
)
