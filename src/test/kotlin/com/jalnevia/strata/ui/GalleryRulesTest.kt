/*
 * Plain JUnit tests, with no Android runner, of the pure rules behind the Gallery: timeline
 * merging, month grouping and paging, image sampling and pan/zoom limits, the sensitive-result
 * lock and index status, and freed-photo matching. `item` builds a `TimelineItem` with fixed
 * values except id, taken time, path and devices, turning an ISO instant into epoch millis and
 * leaving undated items null. `shown` renders rows as "label:count" or the photo id, so one list
 * comparison checks both order and headers. Each test feeds fixed numbers and checks the exact
 * results, so the expected values here pin the boundary behaviour of each rule.
 */
package com.jalnevia.strata.ui

import com.jalnevia.strata.backup.BackupEntry
import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.data.TimelineDevice
import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.data.TimelineMonth
import com.jalnevia.strata.ui.albums.IndexStatus
import com.jalnevia.strata.ui.albums.SearchAnswer
import com.jalnevia.strata.ui.albums.SensitiveLock
import com.jalnevia.strata.ui.photos.FreedPhotos
import com.jalnevia.strata.ui.photos.PhotoTimeline
import com.jalnevia.strata.ui.photos.TimelineRow
import com.jalnevia.strata.ui.viewer.ViewerMath
import java.time.Instant
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Gallery's jobs rest on: timeline grouping and paging, the viewer's math, the sensitive lock, freed photos. */
class GalleryRulesTest {
    /**
     * Only a null `taken` makes an item undated; the path defaults to `DCIM/Camera/<id>.jpg`, and
     * each device id becomes a `TimelineDevice` with a null second value.
     */
    private fun item(id: String, taken: String?, path: String = "DCIM/Camera/$id.jpg", devices: List<String> = emptyList()) =
        TimelineItem(id, taken?.let { Instant.parse(it).toEpochMilli() }, "image/jpeg", 1, null, null, null, false,
            devices.map { TimelineDevice(it, null) }, true, "photos", path)

    private fun List<TimelineRow>.shown() =
        map { if (it is TimelineRow.Header) "${it.label}:${it.count}" else (it as TimelineRow.Photo).item.id }

    @Test
    fun timelineGroupsByUtcMonthWithUndatedLastAndPagesWithoutRepeats() {
        // "a" at 23:30 UTC on 31 March falls in March only when grouped in UTC; in zones ahead of
        // UTC it would be April.
        val first = listOf(item("a", "2024-03-31T23:30:00Z"), item("u", null), item("b", "2024-03-01T00:10:00Z"))
        val second = listOf(item("b", "2024-03-01T00:10:00Z"), item("c", "2024-02-29T12:00:00Z"))
        // The second page repeats "b", and the merge keeps first-seen order without the repeat: a,
        // u, b, c.
        val items = PhotoTimeline.merge(first, second)
        assertEquals(listOf("a", "u", "b", "c"), items.map { it.id })
        // The advertised total shows when it covers the loaded photos, never fewer than are loaded.
        val months = PhotoTimeline.mergeMonths(listOf(TimelineMonth("2024-03", 1)), listOf(TimelineMonth("2024-02", 7)))
        assertEquals(
            listOf("March 2024:2", "a", "b", "February 2024:7", "c", "Undated:1", "u"),
            PhotoTimeline.rows(items, months, Locale.US, "Undated").shown(),
        )
        // The same month in both lists gives 5, not 6, so counts are not summed.
        assertEquals(listOf(TimelineMonth("2024-03", 5)), PhotoTimeline.mergeMonths(listOf(TimelineMonth("2024-03", 1)), listOf(TimelineMonth("2024-03", 5))))
        // An impossible month such as "2024-13" falls back to the undated label.
        assertEquals("Undated", PhotoTimeline.monthLabel("2024-13", Locale.US, "Undated"))
        // With 100 rows, 59 as the last visible row triggers loading more and 58 does not; an
        // ongoing load blocks it even at the last row.
        assertTrue(PhotoTimeline.shouldLoadMore(lastVisible = 59, rowCount = 100, loading = false, hasMore = true))
        assertFalse(PhotoTimeline.shouldLoadMore(lastVisible = 58, rowCount = 100, loading = false, hasMore = true))
        assertFalse(PhotoTimeline.shouldLoadMore(lastVisible = 99, rowCount = 100, loading = true, hasMore = true))
    }

    @Test
    fun viewerDecodesWithinTheEdgeAndPansOnlyWhereTheImageReaches() {
        // 10000 halved is 5000, still over 4096, so the size is 4, giving 2500; 8192 halved is
        // exactly 4096, so 2 suffices.
        assertEquals(4, ViewerMath.sampleSize(10_000, 3_000, 4096))
        assertEquals(2, ViewerMath.sampleSize(8192, 100, 4096))
        // 6000 by 4000 scales by 4096/6000, and 4000 becomes 2730.67, cut to 2730; 1 by 10000
        // scales 1 down to 0.41 but keeps at least 1.
        assertEquals(4096 to 2730, ViewerMath.targetSize(6000, 4000, 4096))
        assertEquals(1 to 4096, ViewerMath.targetSize(1, 10_000, 4096))
        // Smaller than the view: centred; larger: its edges never come inside the view.
        assertEquals(200f, ViewerMath.clampOffset(-50f, 1000f, 600f))
        assertEquals(-500f, ViewerMath.clampOffset(-900f, 1000f, 1500f))
        // At offset 0 with image 1500 and view 1000, only direction 1 can pan; at the -500 limit
        // direction 1 cannot either.
        assertFalse(ViewerMath.canPan(-1, 0f, 1000f, 1500f))
        assertTrue(ViewerMath.canPan(1, 0f, 1000f, 1500f))
        assertFalse(ViewerMath.canPan(1, -500f, 1000f, 1500f))
        // Zoom never goes below 1, and a double tap at 2.5 returns to 1.
        assertEquals(1f, ViewerMath.clampZoom(0.3f))
        assertEquals(1f, ViewerMath.doubleTapTarget(2.5f))
        // With 20 pages, position 15 loads more and 14 does not.
        assertTrue(ViewerMath.shouldLoadMore(position = 15, count = 20, loading = false, hasMore = true))
        assertFalse(ViewerMath.shouldLoadMore(position = 14, count = 20, loading = false, hasMore = true))
    }

    @Test
    fun sensitiveResultsStayHiddenOutsideTheFiveMinuteUnlock() {
        // "gone" is marked sensitive but not among the results, so only "s" counts as hidden.
        val answer = SearchAnswer(listOf(item("a", null), item("s", null)), setOf("s", "gone"), emptyMap(), IndexStatus(2, 2, 0, "done"))
        val unlockedAt = 1_000_000L
        assertEquals(listOf("a") to 1, SensitiveLock.visible(answer, true, null, unlockedAt).let { it.first.map(TimelineItem::id) to it.second })
        // The unlock lasts through exactly `UNLOCK_MS` after `unlockedAt`, inclusive, and ends one
        // millisecond later.
        assertEquals(2, SensitiveLock.visible(answer, true, unlockedAt, unlockedAt + SensitiveLock.UNLOCK_MS).first.size)
        assertEquals(1, SensitiveLock.visible(answer, true, unlockedAt, unlockedAt + SensitiveLock.UNLOCK_MS + 1).first.size)
        // A clock set back before the unlock does not count as unlocked.
        assertEquals(1, SensitiveLock.visible(answer, true, unlockedAt, unlockedAt - 1).first.size)
        // With the lock disabled, nothing is hidden and no unlock time is needed.
        assertEquals(2, SensitiveLock.visible(answer, false, null, unlockedAt).first.size)
        // Done is not read from the state string alone: 3 of 3 counts as done while "busy", but 0
        // of 0 does not.
        assertTrue(IndexStatus(3, 3, 0, "busy").done)
        assertFalse(IndexStatus(0, 0, 0, "busy").done)
    }

    @Test
    fun aFreedPhotoMatchesOnlyTheDeviceThatFreedItAndOnlyWhileOffThePhone() {
        fun freed(path: String, at: Long, device: String? = null) =
            FreedItem("cloud", "snap", BackupEntry("photos", path, 10, 0.0, "h", emptyList()), at, deviceId = device)
        // `back.jpg` is on the phone again, so it drops out; `a.jpg` was freed twice and keeps the
        // record at 5, the later one, made by device "other".
        val still = FreedPhotos.stillFreed(
            listOf(freed("DCIM/a.jpg", 1), freed("DCIM/a.jpg", 5, "other"), freed("DCIM/back.jpg", 2)),
            onPhone = setOf("DCIM/back.jpg"),
        )
        assertEquals(listOf("DCIM/a.jpg"), still.keys.toList())
        assertEquals(5L, still.getValue("DCIM/a.jpg").freedAt)
        // A photo matches only if its devices include the device that freed it: one listing
        // "other" and "me" matches, one listing only "me" does not.
        assertEquals(5L, FreedPhotos.match(item("x", null, "DCIM/a.jpg", listOf("other", "me")), still, "me")?.freedAt)
        assertNull(FreedPhotos.match(item("x", null, "DCIM/a.jpg", listOf("me")), still, "me"))
        // The folder is the freed entry's path without its file name.
        assertEquals("DCIM", FreedPhotos.folderOf(still.getValue("DCIM/a.jpg")))
    }
}
