package com.jalnevia.strata.restore

import com.jalnevia.strata.backup.EntryError

/** How a Flow restore went: counts of restored, skipped and resumed entries, plus per-entry [errors]. */
data class FlowResult(val restored: Int, val skipped: Int, val resumed: Int, val errors: List<EntryError>)
