package com.jalnevia.strata.backup

/**
 * The names of the backup sets: the fixed ones in the order they are shown and restored, and
 * the folder sets, named `folder:<label>`.
 */
object BackupSets {
    val FIXED: List<String> = listOf("photos", "audio", "contacts", "calendar", "messages", "calls", "apps", "device")

    private const val FOLDER_PREFIX = "folder:"

    fun isFolder(set: String): Boolean = set.startsWith(FOLDER_PREFIX)

    fun folder(label: String): String = FOLDER_PREFIX + label

    /**
     * The set's name as people read it; it also names the set's folder inside mirrors and archives,
     * so it does not follow the phone's language.
     */
    fun label(set: String): String = when (set) {
        "photos" -> "Photos and videos"
        "audio" -> "Music and audio"
        "contacts" -> "Contacts"
        "calendar" -> "Calendar"
        "messages" -> "Messages"
        "calls" -> "Call history"
        "apps" -> "Apps"
        "device" -> "Device settings"
        else -> if (isFolder(set)) set.removePrefix(FOLDER_PREFIX) else set
    }
}
