package com.jalnevia.strata.backup

/** A "Fix your backup" action the user can take, and the deep links that reach it. */
object BackupFix {
    /**
     * Each key's string value is the deep-link payload; PICK_FOLDER and CONNECT_DRIVE also carry
     * an id after a colon.
     */
    const val BATTERY = "battery"
    const val ALLOW_PHOTOS = "allow_photos"
    const val PICK_FOLDER = "pick_folder"      // suffixed with ":<destinationId>"
    const val CONNECT_DRIVE = "connect_drive"  // suffixed with ":<destinationId>"
    const val RESTRICTED_SETTINGS = "restricted_settings"
    const val OPEN_BACKUP = "open_backup"
    const val STORAGE = "storage"
    const val SIGN_IN = "sign_in"

    const val EXTRA = "com.jalnevia.strata.extra.FIX"

    /** Forms that carry the destination id along with the action. */
    fun pickFolder(destinationId: String): String = "$PICK_FOLDER:$destinationId"
    fun connectDrive(destinationId: String): String = "$CONNECT_DRIVE:$destinationId"

    /** Split "connect_drive:abc" into ("connect_drive", "abc"); a bare key yields a null id. */
    fun parse(value: String): Pair<String, String?> {
        val i = value.indexOf(':')
        if (i < 0) return value to null
        return value.substring(0, i) to value.substring(i + 1).ifEmpty { null }
    }
}
