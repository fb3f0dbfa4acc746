/*
 * Comparator ordering repository files by name in ascending, case-sensitive String order.
 */
package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.RepoFile
import java.util.Comparator

internal class ListDevicesNameAscending : Comparator<RepoFile> {
    override fun compare(a: RepoFile, b: RepoFile): Int = a.name.compareTo(b.name)
}
