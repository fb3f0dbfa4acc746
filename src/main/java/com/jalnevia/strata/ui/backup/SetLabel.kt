package com.jalnevia.strata.ui.backup

import android.content.Context
import com.jalnevia.strata.R

/** A backup set's name in the phone's language; folder and unknown sets keep their own label. */
object SetLabel {
    fun render(context: Context, set: String): String = when (set) {
        "photos" -> context.getString(R.string.backup_set_photos)
        "audio" -> context.getString(R.string.backup_set_audio)
        "contacts" -> context.getString(R.string.backup_set_contacts)
        "calendar" -> context.getString(R.string.backup_set_calendar)
        "messages" -> context.getString(R.string.backup_set_messages)
        "calls" -> context.getString(R.string.backup_set_calls)
        "apps" -> context.getString(R.string.backup_set_apps)
        "device" -> context.getString(R.string.backup_set_device)
        else -> BackupSetLabel(set).toString()
    }
}
