package com.jalnevia.strata.ui.backup

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.SnapshotIds
import com.jalnevia.strata.backup.SnapshotSummary
import com.jalnevia.strata.backup.orEmptyArray

/**
 * Turns the coordinator's read-only answers into "restore?" offers, without ever triggering a
 * restore. [fromSummary] reads `last_success`, `last_snapshot` and the recent snapshots of every
 * other device; [fromDevices] does the same over the older `/v1/devices` shape, reading only
 * `last_snapshot`. Set labels sent with a device are used, otherwise they fall back to
 * [com.jalnevia.strata.backup.BackupSets]. Pure, so the choice is testable on the JVM.
 */
object RestoreOffers {

    /** The restore this device can do from [summary], or null. */
    fun fromSummary(
        summary: JsonObject,
        myDeviceId: String,
        hasDestinations: Boolean,
        preferredDeviceId: String? = null,
    ): RestoreOffer? {
        // A device that already has destinations gets no offer.
        if (hasDestinations) return null
        // Keyed by device id, each value an array of that device's archived snapshots; missing or
        // not an object means no archived candidates.
        val recent = summary.get("recent_snapshots")?.takeIf { it.isJsonObject }?.asJsonObject
        // Every other device's latest and recent snapshots are candidates.
        val candidates = array(summary, "devices").flatMap { device ->
            val obj = device.takeIf { it.isJsonObject }?.asJsonObject ?: return@flatMap emptyList()
            val deviceId = text(obj, "device_id") ?: return@flatMap emptyList()
            // This device's own snapshots are never offered back to it.
            if (deviceId == myDeviceId) return@flatMap emptyList()
            val snapshots = mutableListOf<JsonObject>()
            // last_success and last_snapshot may be the same snapshot; the duplicate is harmless
            // because only the newest is kept.
            snapshots += listOf("last_success", "last_snapshot")
                .mapNotNull { key -> obj.get(key)?.takeIf { it.isJsonObject }?.asJsonObject }
            val archived = recent?.get(deviceId)?.takeIf { it.isJsonArray }?.asJsonArray.orEmptyArray()
            snapshots += archived.filter { it.isJsonObject }.map { it.asJsonObject }
            // Each snapshot is paired with its device so the offer can read the device's name and
            // labels.
            snapshots.map { obj to it }
        }
        return newest(candidates, preferredDeviceId)
    }

    /**
     * The id of the device in [answer] whose name matches [name], ignoring case and surrounding
     * blanks; null when no name is given or not exactly one device id carries it.
     */
    fun deviceIdNamed(answer: JsonObject, name: String?): String? {
        // A null or blank name matches nothing, not every unnamed device.
        val wanted = name?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return array(answer, "devices").mapNotNull { device ->
            val obj = device.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = text(obj, "device_id") ?: return@mapNotNull null
            val named = text(obj, "name")?.trim()?.lowercase() == wanted
            // distinct() lets one device listed twice still match, while two different ids with
            // the same name give null.
            id.takeIf { named }
        }.distinct().singleOrNull()
    }

    /** The older read-only `/v1/devices` shape. */
    fun fromDevices(
        devices: JsonObject,
        myDeviceId: String,
        hasDestinations: Boolean,
        preferredDeviceId: String? = null,
    ): RestoreOffer? {
        // A device that already has destinations gets no offer.
        if (hasDestinations) return null
        val candidates = array(devices, "devices").mapNotNull { device ->
            val obj = device.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // Devices without an id are skipped as well as this device.
            if (text(obj, "device_id") == null || text(obj, "device_id") == myDeviceId) return@mapNotNull null
            obj.get("last_snapshot")?.takeIf { it.isJsonObject }?.asJsonObject?.let { obj to it }
        }
        return newest(candidates, preferredDeviceId)
    }

    /**
     * The stored device id to prefer for an offer, or empty when none is stored or it equals
     * [hintedDeviceId].
     */
    fun mineForOffer(storedDeviceId: String?, hintedDeviceId: String?): String =
        storedDeviceId?.takeIf { it.isNotEmpty() && it != hintedDeviceId } ?: ""

    /**
     * Whether a snapshot is complete, of full scope, holds files and has a snapshot id.
     */
    fun restorable(snapshot: JsonObject): Boolean {
        val summary = SnapshotSummary.fromJson(snapshot)
        // A snapshot without a scope counts as full.
        val scope = text(snapshot, "scope") ?: "full"
        // All four must hold, so an empty or partial snapshot is never offered.
        return summary.isComplete && scope == "full" && summary.files > 0 && summary.snapshotId.isNotEmpty()
    }

    /**
     * finished_at wins over started_at; when neither parses the snapshot sorts as 0, older than
     * any dated one but still choosable alone.
     */
    private fun timestamp(snapshot: JsonObject): Long =
        SnapshotIds.parseIso(text(snapshot, "finished_at") ?: text(snapshot, "started_at")) ?: 0L

    private fun newest(candidates: List<Pair<JsonObject, JsonObject>>, preferredDeviceId: String?): RestoreOffer? {
        // Eligibility is checked first, so a preferred device with no restorable snapshot falls
        // back to all devices.
        val eligible = candidates.filter { (_, snapshot) -> restorable(snapshot) }
        // The preferred device's backups win even when another device has a newer one.
        val pool = preferredDeviceId?.takeIf { it.isNotEmpty() }?.let { preferred ->
            eligible.filter { text(it.first, "device_id") == preferred }
        }?.takeIf { it.isNotEmpty() } ?: eligible
        // On equal timestamps maxByOrNull keeps the first, so last_success beats last_snapshot
        // beats archived.
        val (device, snapshot) = pool.maxByOrNull { timestamp(it.second) } ?: return null
        val summary = SnapshotSummary.fromJson(snapshot)
        // Labels the coordinator sends with the device; fall back to ours for any it does not send.
        val labels = device.get("labels")?.takeIf { it.isJsonObject }?.asJsonObject
        return RestoreOffer(
            deviceId = text(device, "device_id").orEmpty(),
            deviceName = text(device, "name") ?: text(device, "device_id").orEmpty(),
            snapshotId = summary.snapshotId,
            finishedAt = summary.finishedAt ?: summary.startedAt,
            finishedAtMs = SnapshotIds.parseIso(summary.finishedAt ?: summary.startedAt),
            sets = summary.sets.map { set ->
                OfferSet(
                    name = set.name,
                    label = labels?.let { text(it, set.name) } ?: BackupSets.label(set.name),
                    files = set.files,
                    bytes = set.bytes,
                )
            },
        )
    }

    private fun array(obj: JsonObject, name: String): List<JsonElement> =
        obj.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

    /**
     * Non-primitive values read as null; numbers and booleans come back as their text.
     */
    private fun text(obj: JsonObject, name: String): String? = obj.get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
