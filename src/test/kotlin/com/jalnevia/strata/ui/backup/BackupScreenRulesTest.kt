/*
 * Checks the pure rules behind the backup screens, with no Android runtime: the dashboard's health
 * verdict, progress, quota bar and device list; setup's permission steps and grant filtering; the
 * choice of restore offer; the folding of run history; and the report after Run now. Each test
 * builds its inputs from JSON text parsed with Gson and from RunRecord values made by record. It
 * passes the fixed clock now so that ages such as now − 3 × day never depend on when the test
 * runs. input always names this phone "me" and gives full media access, so any summary entry with
 * device_id "me" counts as this phone.
 */
package com.jalnevia.strata.ui.backup

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.ManualRunOutcome
import com.jalnevia.strata.backup.MediaAccessLevel
import com.jalnevia.strata.backup.RunRecord
import com.jalnevia.strata.data.ClientConfig
import com.jalnevia.strata.data.DashboardJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backup screens' rules: the dashboard's verdicts and bars, setup's plan, restore offers, history folding, run reports. */
class BackupScreenRulesTest {
    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000), used to age the last-success records.
     */
    private val day = 86_400_000L
    /**
     * Fixed time that goes into every DashboardInput, so the overdue and ok verdicts are the same
     * on every run.
     */
    private val now = 1_720_000_000_000L

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * The same id fills the first two fields, the run ends 1000 ms after it starts, and the other
     * fields are fixed, so records differ only by id, status and start.
     */
    private fun record(id: String, status: String, startedAt: Long) =
        RunRecord(id, id, "manual", startedAt, startedAt + 1000, status, 1, 10, 10, 0, null, null)

    /**
     * Null summary or usage text stays null and is not parsed. The one lastSuccess map fills both
     * map slots of LocalFacts.
     */
    private fun input(
        summary: String? = null,
        usage: String? = null,
        works: List<WorkSnapshot> = emptyList(),
        destinations: List<DestinationConfig> = emptyList(),
        lastSuccess: Map<String, RunRecord> = emptyMap(),
    ) = DashboardInput(
        now, "me", summary?.let { DashboardJson.summary(json(it)) }, usage?.let { DashboardJson.usage(json(it)) }, null, works,
        LocalFacts(destinations, lastSuccess, lastSuccess, MediaAccessLevel.FULL),
    )

    /**
     * A running backup for destination "d" whose progress data reports 25 of 100 bytes; the
     * dashboard test expects 25 percent from it.
     */
    private val running = WorkSnapshot("RUNNING", setOf("strata-backup"), null,
        mapOf("p_destination" to "d", "p_phase" to "BACKING_UP", "p_bytes_done" to 25L, "p_bytes_total" to 100L))

    @Test
    fun dashboardVerdictsRankRunningThenFullStorageThenTheServerThenLocalFacts() {
        val full = """{"limit": 100, "used": 100, "state": "full"}"""
        // Running work and full storage are both present here, and the running verdict wins.
        assertEquals("running", DashboardPresenter.present(input(usage = full, works = listOf(running))).header.health)
        assertEquals(25, DashboardPresenter.present(input(works = listOf(running))).progress!!.percent)
        // With no work queued, the same full usage gives storage_full.
        assertEquals("storage_full", DashboardPresenter.present(input(usage = full)).header.health)
        val failing = """{"devices": [{"device_id": "me", "health": "failing"}]}"""
        // The failing verdict comes from the server summary's entry for this phone, because no
        // work or usage is given.
        assertEquals("failing", DashboardPresenter.present(input(summary = failing)).header.health)
        // No report for this phone: two missed daily runs are overdue, one is not.
        val daily = listOf(DestinationConfig(id = "d", kind = "strata", label = "S", scheduleEnabled = true, intervalHours = 24))
        // A success three days old against a 24-hour interval gives overdue; one day old gives ok.
        val stale = mapOf("d" to record("d", "complete", now - 3 * day))
        assertEquals("overdue", DashboardPresenter.present(input(destinations = daily, lastSuccess = stale)).header.health)
        val fresh = mapOf("d" to record("d", "complete", now - day))
        assertEquals("ok", DashboardPresenter.present(input(destinations = daily, lastSuccess = fresh)).header.health)
        // With no summary, usage, work or destinations, the verdict is never.
        assertEquals("never", DashboardPresenter.present(input()).header.health)
    }

    @Test
    fun quotaBarAndFamilyDevices() {
        // With limit 0, the 400 bytes used split into drive 300 and mirror's device backups 100,
        // giving fractions 300/400 = 0.75 and 100/400 = 0.25.
        val usage = """{"limit": 0, "used": 400, "state": "ok", "breakdown": {"drive": 300, "device_backups": {"mirror": 100}},
            "devices": [{"device_id": "old", "bytes": 70}]}"""
        val quota = DashboardPresenter.present(input(usage = usage)).quota!!
        // Unlimited: segments are shares of what is used, and nothing warns.
        assertEquals(listOf(0.75f, 0.25f), quota.segments.map { it.fraction })
        assertFalse(quota.offerCleanup)
        // 101 of 100 is over and exactly 100 is full. 96 of 100 is 0.96, at or above the 0.95
        // passed last, so it is critical.
        assertEquals("over", DashboardPresenter.stateOf(101, 100, 0.8, 0.95))
        assertEquals("full", DashboardPresenter.stateOf(100, 100, 0.8, 0.95))
        assertEquals("critical", DashboardPresenter.stateOf(96, 100, 0.8, 0.95))

        val summary = """{"devices": [
            {"device_id": "old", "name": "Old", "last_success": {"snapshot_id": "s1", "started_at": "2024-01-01T00:00:00Z"}, "snapshot_count": 3},
            {"device_id": "gone", "name": "Gone", "removed": true},
            {"device_id": "new", "name": "New", "last_success": {"snapshot_id": "s2", "started_at": "2024-06-01T00:00:00Z"}},
            {"device_id": "me", "name": "Mine"}]}"""
        // The removed device "gone" is dropped. This phone comes first, then "new" ahead of "old"
        // because its last success is newer. "old" takes its 70 bytes from the usage devices list
        // and its snapshot_count of 3 from the summary.
        val devices = DashboardPresenter.present(input(summary = summary, usage = usage)).devices
        assertEquals(listOf("me", "new", "old"), devices.map { it.deviceId })
        assertEquals(70L, devices.last().bytes)
        assertEquals(3, devices.last().snapshotCount)
    }

    @Test
    fun setupAsksStepByStepAndKeepsOnlyGrantedSets() {
        // With these facts, no extra opt-ins are offered.
        val facts = SetupFacts(sdkInt = 34, hasTelephony = false, notificationsGranted = false, batteryUnrestricted = false)
        assertTrue(SetupPlan.optIns(facts).isEmpty())
        val steps = SetupPlan.permissionSteps(setOf("messages", "contacts", "photos"), facts)
        // Photos is asked for as the media group, and the steps follow a fixed order rather than
        // the order of the set, with notifications last.
        assertEquals(listOf("media", "contacts", "messages", "notifications"), steps.map { it.group })
        // At SDK 32 there is no notifications step.
        assertFalse(SetupPlan.permissionSteps(setOf("contacts"), facts.copy(sdkInt = 32)).any { it.group == "notifications" })

        // copy widens the plan to three sets with auto photos, so applyGrants has something to
        // remove.
        val planned = SetupPlan.destination(ClientConfig(), setOf("messages"), "id", "Strata", now).copy(
            sets = setOf("photos", "contacts", "messages"), autoPhotos = true,
        )
        assertTrue(planned.scheduleEnabled)
        // Only READ_CONTACTS was granted, so photos and messages are dropped and auto photos is
        // switched off with them.
        val kept = SetupPlan.applyGrants(planned, setOf(SetupPlan.READ_CONTACTS), 34)
        assertEquals(setOf("contacts"), kept.sets)
        assertFalse(kept.autoPhotos)
        // The partial media grant (user-selected visual media) keeps photos and auto photos, but
        // drops contacts and messages.
        val partial = SetupPlan.applyGrants(planned, setOf("android.permission.READ_MEDIA_VISUAL_USER_SELECTED"), 34)
        assertEquals(setOf("photos"), partial.sets)
        assertTrue(partial.autoPhotos)
    }

    @Test
    fun restoreOffersTheNewestFullBackupOfAnotherDevice() {
        // Builds the JSON of one snapshot, which is full and complete unless scope or status is
        // given.
        fun snap(id: String, at: String, scope: String = "full", status: String = "complete") =
            """{"snapshot_id": "$id", "status": "$status", "scope": "$scope", "started_at": "$at", "files": 5,
                "sets": [{"name": "photos", "files": 5, "bytes": 50}]}"""
        // "me" has the newest full backup but is this phone. "a" has a full backup a1 and a newer
        // photos-only a2. "b" has an older full backup b1 and a newer partial b0 listed under
        // recent_snapshots.
        val summary = json("""{"devices": [
            {"device_id": "me", "name": "This", "last_success": ${snap("mine", "2024-09-01T00:00:00Z")}},
            {"device_id": "a", "name": "Tablet", "last_success": ${snap("a1", "2024-05-01T00:00:00Z")},
             "last_snapshot": ${snap("a2", "2024-08-01T00:00:00Z", scope = "photos")}},
            {"device_id": "b", "name": "Phone", "labels": {"photos": "Camera roll"}, "last_success": ${snap("b1", "2024-04-01T00:00:00Z")}}],
            "recent_snapshots": {"b": [${snap("b0", "2024-07-01T00:00:00Z", status = "partial")}]}}""")
        // a1 wins: mine belongs to this phone, a2 is not full scope, b0 is only partial, and b1 is
        // older than a1.
        val offer = RestoreOffers.fromSummary(summary, "me", hasDestinations = false)!!
        assertEquals("a1", offer.snapshotId)
        // Preferring device "b" gives its full backup b1, and its photos set takes its label from
        // b's labels map.
        val preferred = RestoreOffers.fromSummary(summary, "me", hasDestinations = false, preferredDeviceId = "b")!!
        assertEquals("b1", preferred.snapshotId)
        assertEquals("Camera roll", preferred.sets.single().label)
        // No offer is made once destinations are set up.
        assertNull(RestoreOffers.fromSummary(summary, "me", hasDestinations = true))
    }

    @Test
    fun historyFoldsRetriesAndRunReportsSayWhatHappened() {
        // Records are listed newest first. The expected attempts [2, 1, 1, 1] and firstStartedAt 4
        // mean that the failure at 5 and the interruption at 4 fold into one row of two attempts.
        // The success at 3, the failure at 2 and b's failure each stay a row of their own.
        val items = BackupHistoryRows.fold(listOf(
            record("a", "failed", 5), record("a", "interrupted", 4), record("a", "complete", 3),
            record("a", "failed", 2), record("b", "failed", 1),
        ))
        assertEquals(listOf(2, 1, 1, 1), items.map { it.attempts })
        assertEquals(4L, items[0].firstStartedAt)

        // Only "b" is waiting for Wi‑Fi, and the report text takes its label "NAS" from the second
        // map.
        val waiting = RunOutcomes.report(mapOf("a" to ManualRunOutcome.STARTED, "b" to ManualRunOutcome.WAITING_FOR_WIFI), mapOf("b" to "NAS"))
        assertEquals(listOf("b"), waiting.waitingForWifi)
        assertEquals(listOf("NAS"), waiting.text.args)
        // No outcomes at all is reported as not set up.
        assertTrue(RunOutcomes.report(emptyMap(), emptyMap()).notSetUp)
    }
}
