package com.jalnevia.strata.backup

/**
 * Per-run options: the run [mode] ([MODE_FULL] or [MODE_DELTA]), the optional [carryForward]
 * list, the set [scope], and the capability-gated flags [resume], [batchSeq],
 * [omitUnchanged] and [tombstones]. See [forRun].
 */
data class RunOptions(
    val mode: String = MODE_FULL,
    val carryForward: List<String>? = null,
    val scope: String = SCOPE_FULL,
    val resume: Boolean = false,
    val batchSeq: Boolean = false,
    val omitUnchanged: Boolean = false,
    val tombstones: Boolean = false,
) {
    val isDelta: Boolean get() = mode == MODE_DELTA

    companion object {
        const val MODE_FULL = "full"
        const val MODE_DELTA = "delta"

        const val SCOPE_FULL = "full"
        const val SCOPE_PARTIAL = "partial"

        /** A plain full run with every optional flag off. */
        val V11 = RunOptions()

        /**
         * The per-run options for a run over [kind], gated by the runner's advertised
         * [capabilities]. Delta mode needs both [deltaAllowed] and the `delta` capability;
         * otherwise the run is full. [batchSeq] follows the `batch_seq` capability, and
         * [resume] needs both `resume` and `batch_seq`. A delta [RunKind.WHOLE] run also
         * turns on [omitUnchanged] and [tombstones].
         */
        fun forRun(
            kind: RunKind,
            capabilities: Set<String>,
            deltaAllowed: Boolean,
        ): RunOptions {
            // Delta needs both the caller's permission and the runner's capability. Either one
            // missing gives a full run.
            val deltaOn = deltaAllowed && "delta" in capabilities
            val batchSeq = "batch_seq" in capabilities
            // Resume is gated on batch_seq as well. For example, capabilities {"resume"} alone
            // give resume = false and batchSeq = false.
            val resume = "resume" in capabilities && batchSeq
            return when {
                // A full run still keeps resume and batchSeq, so those two flags do not depend on
                // delta.
                !deltaOn -> RunOptions(resume = resume, batchSeq = batchSeq)
                // Only a WHOLE delta run omits unchanged entries and records tombstones. Other
                // delta kinds leave both off and keep the default full scope.
                kind == RunKind.WHOLE ->
                    RunOptions(
                        mode = MODE_DELTA,
                        scope = SCOPE_FULL,
                        resume = resume,
                        batchSeq = batchSeq,
                        omitUnchanged = true,
                        tombstones = true,
                    )
                else ->
                    RunOptions(
                        mode = MODE_DELTA,
                        resume = resume,
                        batchSeq = batchSeq,
                    )
            }
        }
    }
}
