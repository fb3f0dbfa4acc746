/*
 * Maps repository-relative paths onto plain files under a root directory. Reads return null unless
 * the path is a regular file. Whole-file writes and moves go through AtomicFiles, and streamed
 * writes use a buffered stream that creates parent directories and fsyncs when closed.
 */
package com.jalnevia.strata.backup

import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/** A [RepoStorage] over a real directory of plain files. */
class FileRepoStorage(private val root: java.io.File) : RepoStorage {
    override val description: String get() = root.absolutePath

    override fun checkAvailable() {
        // The second isDirectory check lets a directory created by someone else between the first
        // check and mkdirs count as available.
        if (!root.isDirectory && !root.mkdirs() && !root.isDirectory) {
            throw DestinationUnavailableException("$root is not available")
        }
    }

    private fun file(path: String) = java.io.File(root, path)

    override fun read(path: String): ByteArray? = file(path).takeIf { it.isFile }?.readBytes()

    override fun writeAtomic(path: String, data: ByteArray) = AtomicFiles.write(file(path), data)

    override fun exists(path: String) = file(path).exists()

    override fun list(dir: String): List<RepoFile> =
        (file(dir).listFiles() ?: emptyArray()).map { f ->
            RepoFile(f.name, f.isDirectory, if (f.isFile) f.length() else 0L, f.lastModified())
        }

    /**
     * Deleting a path that does not exist reports false.
     */
    override fun delete(path: String): Boolean = file(path).let { it.exists() && it.delete() }

    // Buffered output that fsyncs the file on close.
    override fun openOutput(path: String, sizeHint: Long): OutputStream {
        val f = file(path)
        f.parentFile?.let { parent ->
            if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
                throw java.io.IOException("Could not create $parent")
            }
        }
        val fos = FileOutputStream(f)
        return object : BufferedOutputStream(fos, 65536) {
            override fun close() {
                try {
                    // The order matters: flush pushes buffered bytes to the descriptor, then sync
                    // forces them to disk, and the finally block closes the file even if either
                    // step throws.
                    flush()
                    fos.fd.sync()
                } finally {
                    super.close()
                }
            }
        }
    }

    override fun move(from: String, to: String) = AtomicFiles.replace(file(from), file(to))

    override fun openInput(path: String): InputStream? =
        file(path).takeIf { it.isFile }?.let { FileInputStream(it) }

    override fun openRandom(path: String): RandomRead? =
        file(path).takeIf { it.isFile }?.let { FileRandomRead(it) }
}
