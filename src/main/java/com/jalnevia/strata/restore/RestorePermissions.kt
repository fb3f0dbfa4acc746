package com.jalnevia.strata.restore

import com.jalnevia.strata.backup.AudioFolders
import com.jalnevia.strata.backup.MediaAccess
import com.jalnevia.strata.nativebridge.CallLogPermissions

/**
 * The runtime permissions each restored category needs before we can write through its direct path.
 * Files need none.
 */
object RestorePermissions {

    /**
     * The permissions to request before restoring `sets`, without duplicates. Files needs none.
     */
    fun forSets(sets: Collection<String>, sdkInt: Int): List<String> = buildList {
        // The order follows these checks, not the order of `sets`. Set names not listed here, such
        // as `files`, add nothing.
        if ("photos" in sets) addAll(MediaAccess.photoPermissions(sdkInt))
        if ("audio" in sets) add(AudioFolders.permission(sdkInt))
        if ("contacts" in sets) addAll(listOf(READ_CONTACTS, WRITE_CONTACTS))
        if ("calendar" in sets) addAll(listOf(READ_CALENDAR, WRITE_CALENDAR))
        // `distinct` keeps the first occurrence, so a permission named by several sets is
        // requested once.
        if ("calls" in sets) addAll(CallLogPermissions.FOR_RESTORE)
    }.distinct()

    /** Whether the contacts-restore write path can run, given a way to check a grant. */
    fun canWriteContacts(granted: (String) -> Boolean): Boolean =
        granted(READ_CONTACTS) && granted(WRITE_CONTACTS)

    /** Whether the calendar-restore write path can run. */
    fun canWriteCalendar(granted: (String) -> Boolean): Boolean =
        granted(READ_CALENDAR) && granted(WRITE_CALENDAR)

    /** Whether the call-log-restore write path can run. */
    fun canWriteCalls(granted: (String) -> Boolean): Boolean =
        CallLogPermissions.canWrite(granted)

    const val READ_CONTACTS = "android.permission.READ_CONTACTS"
    const val WRITE_CONTACTS = "android.permission.WRITE_CONTACTS"
    const val READ_CALENDAR = "android.permission.READ_CALENDAR"
    const val WRITE_CALENDAR = "android.permission.WRITE_CALENDAR"
}
