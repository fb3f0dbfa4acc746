package com.jalnevia.strata.data

/**
 * The location the drive browser is viewing. [path] is slash-separated and
 * empty at the drive root. [owner] is null for the user's own drive.
 */
data class DriveLocation(val path: String = "", val owner: String? = null, val ownerDisplay: String? = null) {
    val isOwn: Boolean get() = owner == null
    val isRoot: Boolean get() = path.isEmpty()
    /** Path segments, root → current (empty at drive root). */
    val segments: List<String> get() = path.split('/').filter { it.isNotEmpty() }
    fun child(name: String): DriveLocation = copy(path = childPath(name))
    /** The folder above. */
    fun parent(): DriveLocation = copy(path = path.substringBeforeLast('/', ""))
    /**
     * Keeps the first index segments, so 0 gives the drive root; for "a/b/c", 1 gives "a". Owner
     * is kept.
     */
    fun ancestor(index: Int): DriveLocation = copy(path = segments.take(index).joinToString("/"))
    fun childPath(name: String): String = if (path.isEmpty()) name else "$path/$name"
}
