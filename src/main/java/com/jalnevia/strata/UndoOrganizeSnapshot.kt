package com.jalnevia.strata

import com.jalnevia.strata.organize.OrganizeClient
import com.jalnevia.strata.organize.OrganizeSnapshot

/**
 * Undoes an organize run, then follows the run through the `"undoing"` state
 * and returns the snapshot it ends on.
 */
internal suspend fun undoOrganizeSnapshot(client: OrganizeClient, runId: String): OrganizeSnapshot {
    // Following stops only once the run leaves "undoing", so the snapshot reflects the finished
    // undo.
    client.undo(runId)
    return client.follow(runId, setOf("undoing"))
}
