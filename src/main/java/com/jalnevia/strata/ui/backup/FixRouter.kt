package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.BackupFix

/**
 * Maps a [com.jalnevia.strata.backup.BackupFix] id to where it goes. A missing,
 * blank or unknown id falls back to [FixRoute.OpenBackup].
 */
object FixRouter {
    /**
     * Returns OpenBackup for null, blank or unrecognised ids, so every input lands somewhere.
     */
    fun route(value: String?): FixRoute {
        if (value.isNullOrBlank()) return FixRoute.OpenBackup
        // Trimming first keeps padded ids like " storage " matching. Only ConnectDrive and
        // PickFolder carry the destination id.
        val (id, destinationId) = BackupFix.parse(value.trim())
        return when (id) {
            "storage" -> FixRoute.Storage
            "allow_photos" -> FixRoute.AllowPhotos
            "connect_drive" -> FixRoute.ConnectDrive(destinationId)
            "battery" -> FixRoute.Battery
            "pick_folder" -> FixRoute.PickFolder(destinationId)
            "sign_in" -> FixRoute.SignIn
            "restricted_settings" -> FixRoute.RestrictedSettings
            else -> FixRoute.OpenBackup
        }
    }
}
