/*
 * Files are moved into place by rename, with one retry after deleting the target. Text is written
 * through a synced temporary sibling, so the target is replaced only by a complete file.
 */
package com.jalnevia.strata.provider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

internal object AtomicFiles {
    fun replace(temp: File, target: File) {
        if (!temp.renameTo(target)) {
            target.delete()
            if (!temp.renameTo(target)) throw IOException("Could not move ${temp.name} into place")
        }
    }

    fun writeText(target: File, text: String) {
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, "${target.name}.tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(temp).use {
                it.write(text.toByteArray())
                it.fd.sync()
            }
            replace(temp, target)
        } finally {
            // The temporary file still exists here only if writing or moving it failed.
            if (temp.exists()) temp.delete()
        }
    }
}
