/*
 * Runs the backup screens against the app's working parts under Robolectric: BackupViewModel, the
 * dashboard and setup fragments, a test WorkManager, and a stub Strata or WebDAV server. A test
 * signs in, starts work through the view model or the setup switch, then calls runWork to release
 * the queued unique work and wait for its end. It then reads the outcome from LiveData, views,
 * BackupConfigStore, BackupSecrets or the contacts provider. await polls with the main looper
 * idled between tries, so posted LiveData values and fragment updates land before each check.
 * workManager runs before every test, so WorkManager.getInstance returns the test instance with
 * its synchronous executor.
 */
package com.jalnevia.strata.ui.backup

import android.Manifest
import android.os.Looper
import android.provider.ContactsContract
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.materialswitch.MaterialSwitch
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupPhone
import com.jalnevia.strata.backup.BackupSecrets
import com.jalnevia.strata.backup.BackupWorkNames
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.data.appAgainst
import com.jalnevia.strata.data.signIn
import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.restore.RestoreRequest
import com.jalnevia.strata.restore.RestoreWork
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WebDavServer
import com.jalnevia.strata.testing.forgetEarlierApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The backup screens' jobs as the app joins them: the shared view model, the setup screen, WorkManager, the stub server. */
@RunWith(RobolectricTestRunner::class)
class BackupScreensTest {
    /**
     * Read from BackupPhone on each access rather than kept in a field.
     */
    private val app get() = BackupPhone.app

    @Before
    fun workManager() {
        // SynchronousExecutor runs the work on the calling thread. Work with constraints still
        // waits until runWork marks them met through the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Polls for up to 30 s of wall time. Each try advances the main looper 50 ms and returns the
     * first non-null value. The 20 ms sleep gives background threads such as the stub server time
     * to answer. A timeout fails with "no " plus the description.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("no $what")
    }

    /** Runs the unique work [name] (its constraints met) and waits until it has finished. */
    private fun runWork(name: String): WorkInfo {
        val wm = WorkManager.getInstance(app)
        // Waits until the unique work has been queued, then takes the id of the last entry for
        // that name.
        val id = await(name) { wm.getWorkInfosForUniqueWork(name).get().lastOrNull()?.id }
        // Without this, work with constraints such as a network would stay enqueued in the test
        // driver.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Returns once the state is SUCCEEDED, FAILED or CANCELLED; callers assert which one.
        return await("end of $name") { wm.getWorkInfoById(id).get()?.takeIf { it.state.isFinished } }
    }

    /**
     * Signs in against the stub server, installs the BackupPhone fixtures and grants contacts
     * write and calendar read.
     */
    private fun signedInPhone(server: StubServer) {
        appAgainst(server).signIn()
        BackupPhone.install()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR)
    }

    @Test
    fun dashboardShowsTheDestinationAndItsLastRunAfterARun() = StubServer("alice:$PASSWORD").use { server ->
        signedInPhone(server)
        // One 50,000-byte photo, which the dashboard later shows as a photos category of one file.
        BackupPhone.photo("a.jpg", ByteArray(50_000) { it.toByte() })
        forgetEarlierApplication()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[BackupViewModel::class.java]
        vm.addStrata("Strata")
        // addStrata returns before the row appears, so the test waits for the single destination.
        val config = await("a destination") { vm.rows.value?.singleOrNull()?.config }
        // The first Run now has no second argument, and the report lists this destination under
        // waitingForWifi.
        vm.runNow(config)
        // The phone is not on Wi-Fi: the report offers mobile data, and the user takes it.
        val report = await("a run report") { vm.runReport.value?.consume() }
        assertEquals(listOf(config.id), report.waitingForWifi)
        // The second argument true runs each waiting destination anyway, and the report that
        // follows must not say not set up.
        report.waitingForWifi.forEach { id -> vm.runNow(vm.destination(id), true) }
        assertFalse(await("the second report") { vm.runReport.value?.consume() }.notSetUp)
        // The dashboard opens before the run ends, and stays open.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BackupFragment()).commitNow()
        // The manual run is unique work named from the destination id, and it must end SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(BackupWorkNames.manualName(config.id)).state)

        val devices = activity.findViewById<LinearLayout>(R.id.dashDevices)
        // Waits until the Devices block shows exactly one row, this phone.
        await("this phone in the Devices block") { devices.childCount.takeIf { it == 1 } }
        val last = await("the last run") { vm.rows.value?.single()?.last }
        assertEquals("complete", last.status)
        assertEquals("Strata", vm.history.value!!.first().destinationLabel)
        // Waits for a dashboard that has categories. After the run, its health is ok, photos holds
        // the one file, and this phone is the only device.
        val dashboard = await("the dashboard") { vm.dashboard.value?.takeIf { it.categories.isNotEmpty() } }
        assertEquals("ok", dashboard.header.health)
        assertTrue(dashboard.categories.any { it.set == "photos" && it.files == 1L })
        assertEquals(listOf(true), dashboard.devices.map { it.thisPhone })
    }

    @Test
    fun webDavDestinationIsKeptOnlyWithAWorkingPassword() = WebDavServer().use { dav ->
        HostProviders.install(app)
        // Built straight on the application, with no activity, since this test needs no screen.
        val vm = BackupViewModel(app)
        var refused: Boolean? = null
        // A wrong password reports false to the callback, posts a message starting "WebDAV:", and
        // saves no destination.
        vm.addWebDav(dav.url, dav.user, "not-the-password", null, "strata") { refused = it }
        assertFalse(await("the refusal") { refused })
        assertTrue(await("the reason") { vm.messages.value?.consume() }.startsWith("WebDAV:"))
        assertTrue(BackupConfigStore(app).destinations().isEmpty())

        var added: Boolean? = null
        // The right password saves the destination with the server URL. The password is read back
        // through BackupSecrets by the saved id, not from the config.
        vm.addWebDav(dav.url, dav.user, dav.password, null, "strata") { added = it }
        assertTrue(await("the addition") { added })
        val saved = BackupConfigStore(app).destinations().single()
        assertEquals(dav.url, saved.webdavUrl)
        assertEquals(dav.password, BackupSecrets(app).webdavPassword(saved.id))
    }

    @Test
    fun setupSchedulesBackupsAndStartsTheFirstRun() = StubServer("alice:$PASSWORD").use { server ->
        signedInPhone(server)
        // Grants notifications and media access, including the partial visual grant that keeps the
        // photos set in SetupPlan.applyGrants, and exempts the app from battery optimisation
        // before setup opens.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BackupSetupFragment()).commitNow()

        // Turning the switch on is what starts setup.
        activity.findViewById<MaterialSwitch>(R.id.setupSwitch).isChecked = true
        val status = activity.findViewById<android.widget.TextView>(R.id.setupStatus)
        // Setup is done once the status text starts with the dash_setup_done string.
        await("the setup report") { status.text?.toString()?.takeIf { it.startsWith(app.getString(R.string.dash_setup_done)) } }
        val config = BackupConfigStore(app).destinations().single()
        assertTrue(config.isStrata && config.scheduleEnabled)
        assertEquals(setOf("photos", "contacts", "calendar", "apps", "device"), config.sets)
        val wm = WorkManager.getInstance(app)
        // Setup both schedules periodic work and queues a first manual run, which must succeed.
        assertFalse(wm.getWorkInfosForUniqueWork(BackupWorkNames.scheduledName(config.id)).get().isEmpty())
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(BackupWorkNames.manualName(config.id)).state)
    }

    @Test
    fun restoreWizardListsTheSnapshotsAndRestoresTheChosenSets() = StubServer("alice:$PASSWORD").use { server ->
        signedInPhone(server)
        // The contact that the restore must bring back.
        BackupPhone.contact("Ada Lovelace", "+44 20 7946 0000")
        val vm = BackupViewModel(app)
        vm.addStrata("Strata")
        val config = await("a destination") { vm.rows.value?.singleOrNull()?.config }
        vm.runNow(config)
        runWork(BackupWorkNames.manualName(config.id))
        // Deletes every raw contact, so the name can only come back through the restore.
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)

        // Lists the devices that have backups at this destination; the single one must be this
        // phone.
        vm.loadDevices(config, null)
        val device = await("the devices") { vm.devices.value?.singleOrNull() }
        assertEquals(vm.deviceId(), device.deviceId)
        vm.loadSnapshots(device.deviceId)
        // The one snapshot from the run must include the contacts set.
        val snapshot = await("the snapshots") { vm.snapshots.value?.singleOrNull() }
        assertTrue(snapshot.sets.any { it.name == "contacts" })

        // Restores only the contacts set of the chosen snapshot.
        RestoreWork.start(app, RestoreRequest(config.id, device.deviceId, snapshot.snapshotId, setOf("contacts"), deviceName = device.name))
        val done = runWork(RestoreWork.uniqueName(config.id))
        assertEquals(WorkInfo.State.SUCCEEDED, done.state)
        // The result data counts one restored item, the single contact.
        assertEquals(1, RestoreWork.resultOf(done.outputData).restored)
        // Reads DATA1, the display name of structured-name rows, row by row until the cursor ends,
        // and looks for the restored name.
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} = ?", arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null)!!
            .use { assertTrue(generateSequence { if (it.moveToNext()) it.getString(0) else null }.any { n -> n == "Ada Lovelace" }) }
    }
}
