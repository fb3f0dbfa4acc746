/*
 * Keeps one text body per item on disk under root, in a folder per account and collection. Each
 * path segment is the PimNames.sha256Hex of the account, collection or item name, cut to 24, 24
 * and 40 characters. put writes through a temporary file and then renames it over the target. get
 * returns null when the file is absent or unreadable, and clear and clearAccount delete whole
 * folders.
 */
package com.jalnevia.strata.account.pim

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class PimBaseStore(
    private val root: File,
) {
    private fun dir(account: String, collectionId: String): File =
        File(root, "${PimNames.sha256Hex(account).take(24)}/${PimNames.sha256Hex(collectionId).take(24)}")

    private fun file(account: String, collectionId: String, name: String): File =
        File(dir(account, collectionId), PimNames.sha256Hex(name).take(40))

    fun get(account: String, collectionId: String, name: String): String? {
        val f = file(account, collectionId, name)
        if (!f.isFile) return null
        // A read failure is reported the same way as a missing file.
        return runCatching { f.readText(Charsets.UTF_8) }.getOrNull()
    }

    @Throws(IOException::class)
    fun put(account: String, collectionId: String, name: String, body: String) {
        val target = file(account, collectionId, name)
        val parent = target.parentFile ?: throw IOException("No folder for $target")
        // isDirectory is checked again after a failed mkdirs, because the folder may have been
        // created meanwhile.
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Could not create $parent")
        }
        // Write to a temporary file first, then move it over the target.
        val tmp = File(parent, "${target.name}.tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(body.toByteArray(Charsets.UTF_8))
                // Syncing before the rename means the moved file holds the whole body rather than
                // a partial write.
                out.fd.sync()
            }
            if (!tmp.renameTo(target)) {
                // If the first rename fails, the old target is deleted and the move is retried
                // once, leaving the target briefly absent.
                target.delete()
                if (!tmp.renameTo(target)) {
                    throw IOException("Could not move ${tmp.name} into place")
                }
            }
        } finally {
            // After a successful rename tmp is gone, so this only cleans up after a failed write
            // or move.
            if (tmp.exists()) tmp.delete()
        }
    }

    fun delete(account: String, collectionId: String, name: String) {
        // The result is ignored, so deleting an absent body does nothing.
        file(account, collectionId, name).delete()
    }

    fun clear(account: String, collectionId: String) {
        dir(account, collectionId).deleteRecursively()
    }

    fun clearAccount(account: String) {
        File(root, PimNames.sha256Hex(account).take(24)).deleteRecursively()
    }
}
