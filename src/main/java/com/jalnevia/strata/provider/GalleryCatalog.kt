/*
 * Reads gallery months and per-month items from the timeline client, with GalleryIds supplying
 * month validation, range bounds and UTC month matching. items() follows cursors through one
 * month, removes repeated ids and caps the result at maxItemsPerMonth.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.data.StrataV13Client
import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.data.TimelineMonth
import com.jalnevia.strata.data.TimelinePage

class GalleryCatalog(
    private val client: StrataV13Client,
    private val pageLimit: Int = 200,
    private val maxItemsPerMonth: Int = MAX_ITEMS_PER_MONTH,
) {
    // Only the month summary is read, so a single item is requested.
    suspend fun months(): List<TimelineMonth>? =
        client.timeline(cursor = null, limit = 1)?.months?.filter { GalleryIds.isMonth(it.month) }

    suspend fun items(month: String): List<TimelineItem>? {
        val items = mutableListOf<TimelineItem>()
        val seen = HashSet<String>()
        val (from, to) = GalleryIds.monthRange(month)
        var cursor: String? = null
        var page: TimelinePage? = client.timeline(cursor = cursor, limit = pageLimit, from = from, to = to)
        while (page != null) {
            for (item in page.items) {
                // Items with no timestamp or outside the UTC month are dropped even when the
                // server returns them.
                if (!GalleryIds.inMonth(month, item.takenAtMs)) continue
                if (seen.add(item.id)) items += item
            }
            val next = page.nextCursor
            // A repeated cursor would loop forever, so it stops paging. take trims overshoot:
            // 4,950 gathered plus a 200-item page gives 5,150, and 5,000 are returned.
            if (next == null || next == cursor || items.size >= maxItemsPerMonth) {
                return items.take(maxItemsPerMonth)
            }
            cursor = next
            page = client.timeline(cursor = cursor, limit = pageLimit, from = from, to = to)
        }
        // A missing first page yields null; a missing later page keeps what was gathered so far.
        return if (cursor != null) items else null
    }

    companion object {
        const val MAX_ITEMS_PER_MONTH = 5_000
    }
}
