package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Records that a destination has already been read in full for a given
 * `device_id`, so the full seed is not repeated.
 *
 * One marker file per destination.
 */
class FreedSeedMarker(private val file: File) {

    /**
     * True only if the marker exists and was written for [deviceId]. A missing
     * or unreadable marker counts as not read.
     */
    fun isReadFor(deviceId: String): Boolean = runCatching {
        val obj = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        obj.str("device_id") == deviceId
    }.getOrDefault(false)

    /**
     * One file holds one device_id, so marking another device replaces it, and [isReadFor] then
     * returns false for the earlier device.
     */
    fun markRead(deviceId: String, at: Long = System.currentTimeMillis()) {
        val obj = JsonObject()
        obj.addProperty("device_id", deviceId)
        // read_at is written, but [isReadFor] checks only device_id.
        obj.addProperty("read_at", at)
        AtomicFiles.write(file, obj.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        fun forDestination(dir: File, destinationId: String): FreedSeedMarker =
            FreedSeedMarker(File(dir, "${BackupPaths.segment(destinationId)}.json"))
    }
}
