package com.jalnevia.strata.account.pim

/** What a sync run did, for the status line. */
data class PimSyncReport(
    var uploaded: Int = 0,           // phone → server: creates, updates, and conflict copies
    var deletedOnServer: Int = 0,    // phone → server: deletions
    var downloaded: Int = 0,         // server → phone: new items and adopted changes
    var deletedOnPhone: Int = 0,     // server → phone: server-side deletions applied
    var conflicts: Int = 0,          // true simultaneous edits, merged with a conflict copy
    var initialSync: Boolean = false,                  // no sync token was held: the server's full listing was read
    var tokenReset: Boolean = false,                   // the stored token expired and the listing restarted from scratch
    val failed: MutableList<String> = mutableListOf(), // "<name or uid>: <reason>", one entry per failed item
)
