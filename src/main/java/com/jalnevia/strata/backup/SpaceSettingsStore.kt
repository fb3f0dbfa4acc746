package com.jalnevia.strata.backup

import android.content.Context
import com.google.gson.JsonParser
import java.io.File

/**
 * Reading and writing the [SpaceSettings] file. `load` treats a missing or unreadable file as
 * the defaults.
 */
class SpaceSettingsStore(private val file: File) {
    constructor(context: Context) :
        this(File(context.applicationContext.filesDir, "backup/space.json"))

    fun load(): SpaceSettings = runCatching {
        // This return leaves load directly, since runCatching is inline. A missing file yields the
        // defaults.
        if (!file.isFile) return SpaceSettings()
        SpaceSettings.fromJson(JsonParser.parseString(file.readText()).asJsonObject)
    }.getOrDefault(SpaceSettings())

    fun save(settings: SpaceSettings) {
        file.parentFile?.mkdirs()
        // Writing a temp file and renaming it means load never sees a half-written settings file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(settings.toJson().toString())
        // renameTo can fail when the target exists, so the old file is removed and the rename is
        // retried.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }
}
