package com.jalnevia.strata.ui.photos

import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.data.TimelineItem

/**
 * Works out which freed photos are no longer on the phone, and matches them to timeline rows.
 */
object FreedPhotos {

    /**
     * The freed items whose paths are not in [onPhone], keyed by path.
     */
    fun stillFreed(freed: List<FreedItem>, onPhone: Set<String>): Map<String, FreedItem> {
        val map = LinkedHashMap<String, FreedItem>()
        // Newest first, so putIfAbsent keeps the latest freeing of each path, and the map keeps
        // that order.
        for (item in freed.sortedByDescending { it.freedAt }) {
            // newest freeing per path wins
            if (item.entry.path !in onPhone) map.putIfAbsent(item.entry.path, item)
        }
        return map
    }

    /**
     * The freed record for this indexed row, or null.
     *
     * A record counts only if one of the item's devices is the device that freed it (this
     * device when the record names none); an item with no devices always matches.
     */
    fun match(item: TimelineItem, freed: Map<String, FreedItem>, thisDevice: String): FreedItem? {
        // A row without a path never matches a record.
        val path = item.path ?: return null
        val record = freed[path] ?: return null
        // A record with no device id was freed by this device.
        val by = record.deviceId ?: thisDevice
        val recordedElsewhere =
            item.devices.isNotEmpty() && item.devices.none { it.deviceId == by }
        return if (recordedElsewhere) null else record
    }

    /** The folder a freed photo lived in, by the path it had. */
    fun folderOf(item: FreedItem): String =
        item.entry.path.substringBeforeLast('/', missingDelimiterValue = "").ifEmpty { "/" }
}
