package com.jalnevia.strata.identity

import com.google.gson.JsonObject
import java.io.File

/**
 * Persists [IdentityRecord] in `nb_identity.json` inside the no-backup directory.
 * Saves are atomic (see [NbFiles]).
 */
class IdentityStore(private val noBackupDir: File) {

    private val file get() = File(noBackupDir, "nb_identity.json")

    /** Null when missing, unreadable or lacking a required field — callers treat that as "unset". */
    @Synchronized
    fun read(): IdentityRecord? {
        val json = NbFiles.readJson(file) ?: return null
        // Only a primitive is read, because asString throws on an object or array; JsonNull also
        // fails the check and yields null.
        val deviceId = json.get("device_id")?.takeIf { it.isJsonPrimitive }?.asString
            ?: return null
        val fingerprint = json.get("fingerprint")?.takeIf { it.isJsonPrimitive }?.asString
            ?: return null
        // An absent or non-primitive hint leaves the record valid, just with no hint handled.
        val handled = json.get("handled_hint_device_id")
            ?.takeIf { it.isJsonPrimitive }?.asString
        return IdentityRecord(deviceId, fingerprint, handled)
    }

    @Synchronized
    fun write(record: IdentityRecord) {
        val json = JsonObject().apply {
            addProperty("device_id", record.deviceId)
            addProperty("fingerprint", record.fingerprint)
            // Left out when null, so read() finds it absent and gets null back.
            if (record.handledHintDeviceId != null)
                addProperty("handled_hint_device_id", record.handledHintDeviceId)
        }
        NbFiles.write(file, json.toString())
    }
}
