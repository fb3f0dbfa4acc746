package com.jalnevia.strata.update

import android.content.Context
import java.io.File

/** Where an update's APK lives while it is being fetched and installed. */
class UpdateFiles(context: Context) {

    val dir = File(context.filesDir, "updates")

    /**
     * The finished download. Its in-progress copy is the .part file named below.
     */
    fun apk(versionCode: Int) = File(dir, "strata-$versionCode.apk")
    fun part(versionCode: Int) = File(dir, "strata-$versionCode.apk.part")

    /**
     * Drop everything except the files of version [keep].
     */
    fun clear(keep: Int? = null) {
        // listFiles returns null when the directory does not exist, and then nothing is deleted.
        dir.listFiles()?.forEach { file ->
            if (keep != null && file.name.startsWith("strata-$keep.apk")) return@forEach
            file.delete()
        }
    }
}
