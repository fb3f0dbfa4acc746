/*
 * Puts directories before files: negating is_dir gives directories false, which compareValues
 * ranks first.
 */
package com.jalnevia.strata.data

internal class DirectoriesFirstComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int =
        compareValues(!a.is_dir, !b.is_dir)
}
