package com.jalnevia.strata.backup.formats

/** Credits the bytes streamed for a zip item to the run's progress. */
internal class ZipItemProgress(private val run: FormatRepository.Run) : (Long) -> Unit {
    /**
     * Each chunk adds the same amount to written and bytesDone before reporting.
     */
    override fun `invoke`(bytes: Long) {
        run.written += bytes
        run.bytesDone += bytes
        run.report(false)
    }
}
