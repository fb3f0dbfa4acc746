/*
 * Runs backups through the app's own paths under Robolectric. It covers manual work queued to
 * BackupWorker against a StubServer, a schedule planned by BackupScheduler on WorkManager, and an
 * identity check that holds back a copied install. signedInPhone prepares each server test:
 * providers, WorkRuns, a login, one photo and the cloud destination.
 */
package com.jalnevia.strata.backup

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.thrownBy
import com.jalnevia.strata.identity.DeviceIdentityChecker
import com.jalnevia.strata.identity.IdentityRecord
import com.jalnevia.strata.identity.IdentityStore
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import java.io.File
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRunTest {
    /**
     * A getter, so the current test's application is used.
     */
    private val app get() = BackupPhone.app
    /**
     * The destination every test uses: the strata kind with only the photos set.
     */
    private val cloud = DestinationConfig(id = "cloud", kind = "strata", label = "Strata", sets = setOf("photos"))

    /**
     * Must run inside the StubServer's use block, because the login goes to its baseUrl with the
     * credentials it was made with.
     */
    private suspend fun signedInPhone(server: StubServer) {
        BackupPhone.install()
        WorkRuns.install(app)
        StrataRepository(app).login(server.baseUrl, LoginRequest("ann", "secret-pw", "native"))
        // A single 100_000-byte photo, so the snapshot later counts exactly one file.
        BackupPhone.photo("a.jpg", ByteArray(100_000) { (it * 3).toByte() })
        BackupConfigStore(app).save(cloud)
    }

    /** Back up now queues BackupWorker, whose BackupRunner records a complete run with the snapshot it left on the server. */
    @Test
    fun backUpNowRunsTheWorkerAndRecordsTheRunWithItsSnapshot() = runBlocking<Unit> {
        StubServer("ann:secret-pw").use { server ->
            signedInPhone(server)
            // The map's keys are the destinations started, here only cloud.
            assertEquals(setOf(cloud.id), BackupLauncher.runNowDetailed(app).keys)
            // The manual work is named per destination id, and it must end SUCCEEDED.
            assertEquals(WorkInfo.State.SUCCEEDED, WorkRuns.finish(app, BackupWorkNames.manualName(cloud.id)).state)

            val run = BackupHistory(app).lastFor(cloud.id)!!
            assertEquals("complete", run.status)
            assertEquals("manual", run.trigger)
            // Snapshots are listed for this install's device id, and the single one must be the
            // one history recorded.
            val snapshots = DestinationFactory(app).create(cloud).listSnapshots(BackupConfigStore(app).deviceId())
            assertEquals(listOf(run.snapshotId), snapshots.map { it.snapshotId })
            assertEquals(1L, snapshots.single().files)
        }
    }

    /** A scheduled destination gets one run queued for its next hour slot, on Wi-Fi and charging, and the ledger keeps it. */
    @Test
    fun aScheduledRunIsPlannedForTheNextSlot() {
        BackupPhone.install()
        WorkRuns.install(app)
        // backupHour 3 means 03:00 local time.
        val config = cloud.copy(scheduleEnabled = true, backupHour = 3)
        BackupConfigStore(app).save(config)
        BackupScheduler.apply(app)

        val ledger = ScheduledRunLedger(File(app.filesDir, "backup/schedule.json"))
        val until = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s, since the ledger entry may be written after apply
        // returns.
        while (ledger.get(config.id) == null && System.currentTimeMillis() < until) Thread.sleep(50)
        val now = ZonedDateTime.now()
        // Picks today's 03:00 if it is still ahead, else tomorrow's. At 02:30 that is today; at
        // 03:00 or 14:00 it is tomorrow.
        val slot = now.toLocalDate().atTime(3, 0).atZone(now.zone).let { if (it.isAfter(now)) it else it.plusDays(1) }
        val target = ledger.get(config.id)!!.targetMs
        assertEquals(slot.toInstant().toEpochMilli(), target)
        // The unique work name is SCHEDULED_PREFIX plus the destination id, and exactly one
        // request must exist under it.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackupScheduler.SCHEDULED_PREFIX + config.id).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The queued start must fall within 5 s of the ledger's target.
        assertTrue(abs(work.nextScheduleTimeMillis - target) < 5_000)
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
        assertTrue(work.constraints.requiresCharging())
    }

    /** An install judged a copy of another holds its backups back until it adopts the device on the server. */
    @Test
    fun aClonedInstallWaitsUntilItAdoptsTheDevice() = runBlocking<Unit> {
        StubServer("ann:secret-pw").use { server ->
            signedInPhone(server)
            val runner = BackupRunner(app)
            // A first run completes before the identity record is changed.
            assertEquals("complete", runner.run(cloud.id, "manual").status)
            val deviceId = BackupConfigStore(app).deviceId()
            // The app's files came over to this phone from another install, its identity record with them.
            IdentityStore(app.noBackupFilesDir).write(IdentityRecord(deviceId, "fingerprint-of-another-install", null))

            // The run must throw DestinationUnavailableException, and the last history entry for
            // cloud must give CODE_IDENTITY as its first error.
            thrownBy<DestinationUnavailableException> { runner.run(cloud.id, "manual") }
            assertEquals(BackupRunner.CODE_IDENTITY, BackupHistory(app).lastFor(cloud.id)!!.firstErrorCode)

            // Once adopt is called for the same device id, the next run completes again.
            DeviceIdentityChecker(app).adopt(deviceId)
            assertEquals("complete", runner.run(cloud.id, "manual").status)
        }
    }
}
