/*
 * Tests, under Robolectric, switching `StrataActivity` between Files and Gallery modes, the
 * launcher-icon toggles and sensitive lock in `StrataSettingsActivity`, and the ways into backup.
 * `signedIn` keeps the `ActivityController` in `launched`, so a test can later deliver intents to
 * the same activity with `newIntent` as the system would. It also waits for the view model to
 * finish loading before returning. `galleryShown` combines the mode, the fragment in the gallery
 * container and view visibility into one check that the tests poll for.
 */
package com.jalnevia.strata.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.google.android.material.appbar.MaterialToolbar
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import com.jalnevia.strata.ui.albums.GalleryHomeFragment
import com.jalnevia.strata.ui.albums.SensitiveLock
import com.jalnevia.strata.ui.backup.BackupFragment
import com.jalnevia.strata.ui.settings.StrataSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Files and Gallery modes, their launcher icons, Strata settings and the backup entry points. */
@RunWith(RobolectricTestRunner::class)
class ModesJobTest {
    /**
     * Set only by `signedIn`, so each test must call it before using `newIntent`.
     */
    private lateinit var launched: ActivityController<out Activity>

    private fun signedIn(server: StubServer, entry: String = "MainActivity"): StrataActivity {
        launched = AppLaunch.start(server, entry = entry)
        val activity = launched.get() as StrataActivity
        AppLaunch.signIn(activity, "alice", PASSWORD)
        // Compares against `false` so a not-yet-set null value does not count as loaded.
        untilOnMain { activity.viewModel.loading.value == false }
        return activity
    }

    /**
     * The check also requires the empty state to be hidden, so a gallery container showing only
     * the empty screen does not pass.
     */
    private fun StrataActivity.galleryShown() =
        mode == AppMode.GALLERY && supportFragmentManager.findFragmentById(R.id.galleryContainer) is GalleryHomeFragment &&
            findViewById<View>(R.id.galleryContainer).isShown && !findViewById<View>(R.id.emptyState).isShown

    @Test
    fun galleryLauncherOpensTheGalleryHomeAfterSignIn() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server, entry = "GalleryLauncher")
        untilOnMain({ AppLaunch.screenText(activity) }) { activity.galleryShown() }
        assertTrue(activity.viewModel.isSignedIn())
    }

    @Test
    fun modeSwitchAndOpenIntentsMoveBetweenFilesAndGallery() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        activity.findViewById<View>(R.id.modeGallery).performClick()
        untilOnMain { activity.galleryShown() }
        assertTrue(activity.galleryFromFiles)
        // The Files mode is asserted right after `newIntent`, with no waiting, so the switch to
        // Files takes effect within delivering the intent.
        launched.newIntent(Intent("com.jalnevia.strata.action.OPEN_FILES"))
        assertEquals(AppMode.FILES, activity.mode)
        assertTrue(activity.findViewById<View>(R.id.recyclerView).isShown)
        launched.newIntent(Intent("com.jalnevia.strata.action.OPEN_GALLERY"))
        untilOnMain { activity.galleryShown() }
    }

    @Test
    fun strataSettingsHidesLauncherIconsSetsTheLockAndJumpsToGallery() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuStrataSettings, 0)
        // Robolectric does not launch started activities, so the recorded intent is used to build
        // the settings screen by hand.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StrataSettingsActivity::class.java.name, started.component!!.className)
        val settings = Robolectric.buildActivity(StrataSettingsActivity::class.java, started).setup().get()

        // Tapping the gallery icon disables that launcher component. With the Files icon also off,
        // the "no icons" card shows. A second tap turns the gallery icon back on, which is checked
        // only as "not disabled" because re-enabling may leave the default state.
        settings.findViewById<View>(R.id.iconGallery).performClick()
        val gallery = ComponentName(settings, "com.jalnevia.strata.GalleryLauncher")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, settings.packageManager.getComponentEnabledSetting(gallery))
        settings.findViewById<View>(R.id.iconFiles).performClick()
        assertTrue(settings.findViewById<View>(R.id.iconsNoneCard).isShown)
        settings.findViewById<View>(R.id.iconGallery).performClick()
        assertFalse(settings.packageManager.getComponentEnabledSetting(gallery) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)

        // Reads the stored lock setting before the tap, so the test works whichever value it
        // starts from.
        val lock = SensitiveLock.enabled(settings)
        settings.findViewById<View>(R.id.sensitiveLock).performClick()
        assertEquals(!lock, SensitiveLock.enabled(settings))

        // Jumping to the gallery finishes the settings screen; its started intent is handed to the
        // original activity, which must then show the gallery.
        settings.findViewById<View>(R.id.openGallery).performClick()
        val jump = shadowOf(settings).nextStartedActivity
        assertTrue(settings.isFinishing)
        launched.newIntent(jump)
        untilOnMain { activity.galleryShown() }
    }

    @Test
    fun backupMenuAndBackUpNowOpenBackup() = StubServer("alice:$PASSWORD").use { server ->
        val activity = signedIn(server)
        // The first-run backup offer comes up after sign-in; Back turns it down before the menu is used.
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup_setup") != null }
        // Back dismisses the offer; the next wait makes sure it is gone before the toolbar menu is
        // used.
        activity.onBackPressedDispatcher.onBackPressed()
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup_setup") == null }
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuBackup, 0)
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup") is BackupFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup") == null }
        // The `BACKUP_NOW` intent must open the backup screen again after it was closed.
        launched.newIntent(Intent("com.jalnevia.strata.action.BACKUP_NOW"))
        untilOnMain { activity.supportFragmentManager.findFragmentByTag("backup") is BackupFragment }
    }
}
