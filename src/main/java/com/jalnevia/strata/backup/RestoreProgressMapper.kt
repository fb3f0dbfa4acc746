package com.jalnevia.strata.backup

import com.jalnevia.strata.restore.FlowProgress

/**
 * Maps a [FlowProgress] report to the engine's [RestoreProgress] handler, mixing in the
 * current set's own counters when the set is found among the report's sets.
 */
internal class RestoreProgressMapper(
    private val onProgress: (RestoreProgress) -> Unit,
) : (FlowProgress) -> Unit {
    override fun invoke(p: FlowProgress) {
        // find takes the first set with a matching name; any later duplicates are ignored.
        val cur = p.sets.find { it.set == p.set }
        // When no set matches, the set's own counters are reported as zero.
        onProgress(
            RestoreProgress(
                p.filesDone,
                p.filesTotal,
                p.bytesDone,
                p.bytesTotal,
                p.current,
                p.set,
                cur?.filesDone ?: 0,
                cur?.filesTotal ?: 0,
            ),
        )
    }
}
