package com.jalnevia.strata.backup

/** Outcome of an integrity self-test ([PortableRepository.verify]). */
data class RepoVerifyResult(
    val blocksChecked: Int,
    val missing: List<String>,
    val corrupt: List<String>,
) {
    /**
     * Zero checked blocks with nothing missing or corrupt still counts as ok.
     */
    val ok: Boolean get() = missing.isEmpty() && corrupt.isEmpty()
}
