package com.jalnevia.strata.ui.photos

import com.jalnevia.strata.data.TimelineItem

/**
 * Device badge strings for timeline items, read straight from
 * `item.devices` of the [TimelineItem].
 */
object PhotoDevices {
    /** Display names of the devices an item was seen on: the device's
     *  own name, else the known name for its id, else the first eight
     *  characters of the id. Blank names count as missing. Duplicates
     *  are removed. */
    fun names(item: TimelineItem, known: Map<String, String>): List<String> =
        item.devices
            .map { it.name?.ifBlank { null } ?: known[it.deviceId]?.ifBlank { null } ?: it.deviceId.take(8) }
            .distinct()

    /** True when the items were seen on more than one distinct device. */
    fun multiDevice(items: List<TimelineItem>): Boolean =
        items.flatMapTo(HashSet()) { item -> item.devices.map { it.deviceId } }.size > 1

    /** The compact overlay label; null when the badge should be hidden
     *  (toggle off, or the item has no devices). */
    fun shortLabel(item: TimelineItem, known: Map<String, String>, show: Boolean): String? {
        // Toggle off hides the badge before any names are worked out, whatever devices the item
        // has.
        if (!show) return null
        val all = names(item, known)
        // Counts come after names() removes duplicate names, so three distinct names "A", "B", "C"
        // give "A +2".
        return when {
            all.isEmpty() -> null
            all.size == 1 -> all.first()
            else -> "${all.first()} +${all.size - 1}"
        }
    }
}
