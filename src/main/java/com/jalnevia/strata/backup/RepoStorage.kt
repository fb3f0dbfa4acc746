package com.jalnevia.strata.backup

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * Minimal path-based filesystem the repository writes through. All paths are
 * `/`-separated and relative to the storage root.
 */
interface RepoStorage {
    /** Throws if the underlying root isn't reachable. */
    fun checkAvailable()

    fun exists(path: String): Boolean
    /** Null when [path] does not exist. */
    fun read(path: String): ByteArray?
    fun list(dir: String): List<RepoFile>
    /** A stream over [path], or null when it does not exist. */
    fun openInput(path: String): InputStream?

    /** Writes [data] to [path] so that a partial write is never visible. */
    fun writeAtomic(path: String, data: ByteArray)

    /** Opens a stream writing to [path]; [sizeHint] is `-1` when the size is unknown. */
    fun openOutput(path: String, sizeHint: Long = -1): OutputStream

    fun move(from: String, to: String)

    fun delete(path: String): Boolean

    /**
     * Forwarded by RepositoryDestination as its own description.
     */
    val description: String

    /**
     * Opens a random-access reader over [path], or `null` when the backend has
     * no raw channel (the default).
     */
    @Throws(FileNotFoundException::class)
    fun openRandom(path: String): RandomRead? = null
}
