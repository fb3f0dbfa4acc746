package com.jalnevia.strata.ui.albums

/** An album being copied to Strata. [ok] is null while the job runs and true/false once it
 *  settles; the state is kept until the screen calls copyShown. */
data class AlbumCopyState(
    val count: Int,            // how many items were queued
    val folder: String,        // where they're headed in Strata
    val ok: Boolean?,          // null = still running
    val message: String? = null,
)
