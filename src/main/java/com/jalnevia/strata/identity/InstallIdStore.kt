package com.jalnevia.strata.identity

import java.io.File
import java.util.UUID

/**
 * Persists the per-install ID in `nb_install_id` inside the no-backup directory.
 */
class InstallIdStore(private val noBackupDir: File) {

    private val file get() = File(noBackupDir, "nb_install_id")

    /**
     * Return the existing install ID, minting and persisting one on first call.
     * Treats a missing file or one shorter than 16 chars as "not set" and regenerates.
     */
    @Synchronized
    fun installId(): String {
        if (file.isFile) {
            val existing = file.readText(Charsets.UTF_8).trim()
            // A minted id is 32 hex chars, so anything under 16 was not written whole here and is
            // replaced.
            if (existing.length >= 16) return existing
        }
        val fresh = UUID.randomUUID().toString().replace("-", "")
        NbFiles.write(file, fresh)
        return fresh
    }
}
