/*
 * Writes a byte array to a file by writing and syncing a temp file beside it, then renaming that
 * temp over the target. write creates the parent directory, calls replace, and its finally block
 * deletes the temp if no rename consumed it.
 */
package com.jalnevia.strata.backup

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Atomic local file writes. */
object AtomicFiles {
    /** Writes bytes to a temp file in the target directory, syncs it, then renames it into place. */
    fun write(target: File, data: ByteArray) {
        val parent = target.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Could not create $parent")
        }
        val suffix = RepoCrypto.randomBytes(4).joinToString("") { "%02x".format(it) }
        val temp = File(parent, target.name + ".tmp-" + suffix)
        try {
            FileOutputStream(temp).use { stream ->
                stream.write(data)
                stream.fd.sync()
            }
            replace(temp, target)
        } finally {
            if (temp.exists()) temp.delete()
        }
    }

    fun replace(temp: File, target: File) {
        if (temp.renameTo(target)) return
        // When the direct rename fails, the existing target is deleted first and the rename is
        // then retried once.
        if (target.exists() && !target.delete()) {
            throw IOException("Could not replace $target")
        }
        if (!temp.renameTo(target)) {
            throw IOException("Could not rename $temp to $target")
        }
    }
}
