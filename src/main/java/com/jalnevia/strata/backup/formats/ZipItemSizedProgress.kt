/*
 * Adds each byte count to the run's written and bytesDone totals, then calls report(false).
 */
package com.jalnevia.strata.backup.formats

internal class ZipItemSizedProgress(private val run: FormatRepository.Run) : (Long) -> Unit {
    override fun `invoke`(bytes: Long) {
        run.written += bytes
        run.bytesDone += bytes
        run.report(false)
    }
}
