package com.jalnevia.strata.backup

/** One backup set as the engine and the common formats read it: its name and its items. */
interface BackupSource {
    val set: String

    suspend fun items(): List<SourceItem>
}
