package com.jalnevia.strata.data

import com.jalnevia.strata.backup.formats.BackupFormats

/**
 * The capability set for the client. Defaults are permissive: every flag is enabled and all known formats and destinations are allowed.
 */
data class ClientFeatures(
    val backup: Boolean = true,
    val ondemand: Boolean = true,
    val freeUpSpace: Boolean = true,
    val nodes: Boolean = true,
    val whatsapp: Boolean = true,
    val formats: List<String> = BackupFormats.ALL,
    val destinations: List<String> = ClientPolicy.DESTINATIONS,
    val trashV2: Boolean = true,
    val versions: Boolean = true,
    val deltaSnapshots: Boolean = true,
    val continuousBackup: Boolean = true,
    val summary: Boolean = true,
    val push: Boolean = true,
    val events: Boolean = true,
    val rewind: Boolean = true,
    val restoreToDrive: Boolean = true,
    val adopt: Boolean = true,
    val timeline: Boolean = true,
    val organize: Boolean = true,
)
