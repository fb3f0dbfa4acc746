/*
 * Chains a primary item ordering with a name comparator for ties.
 */
package com.jalnevia.strata.data

internal class NameTieBreakComparator(
    private val primary: Comparator<FileItem>,
    private val tieBreaker: Comparator<String>,
) : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int {
        val result = primary.compare(a, b)
        // A nonzero primary result wins; names decide only ties.
        return if (result != 0) result else tieBreaker.compare(a.name, b.name)
    }
}
