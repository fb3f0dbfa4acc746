/*
 * Comparator for repository files; swapping the compareTo operands reverses string order, so "b"
 * sorts before "a".
 */
package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.RepoFile
import java.util.Comparator

/** Orders archives by name, descending. */
internal class ArchivesNameDescending : Comparator<RepoFile> {
    override fun compare(a: RepoFile, b: RepoFile): Int = b.name.compareTo(a.name)
}
