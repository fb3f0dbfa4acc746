/*
 * Turns an original file name and a time in milliseconds into a file-name-friendly JPEG name for
 * the edited copy.
 */
package com.jalnevia.strata.ui.editor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** File names for edited copies. */
object EditorNames {
    const val FOLDER = "Strata"

    /** `IMG_0412.jpg` becomes `IMG_0412_edited_<yyyyMMdd_HHmm>.jpg`. */
    fun copyName(original: String, nowMs: Long): String {
        // Only the last extension is cut, so "a.b.png" keeps "a.b", and any character outside the
        // allowed set becomes an underscore.
        val base = original.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._ -]"), "_").trim()
        val stem = base.ifEmpty { "photo" }.take(60)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT).apply {
            // UTC with Locale.ROOT keeps the stamp the same whatever the device's time zone or
            // language.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(nowMs))
        return "${stem}_edited_$stamp.jpg"
    }
}
