/*
 * Shows a settings screen that switches two launcher icons through LauncherIcons backed by
 * PackageManagerSwitch, toggles SensitiveLock, and offers rows that start StrataActivity in files,
 * gallery or settings mode and then close this screen. onCreate binds views once. render()
 * re-reads icon state in onCreate, on every resume and after every icon switch flip, so the
 * switches and the "none shown" card follow the package manager and not local state.
 */
package com.jalnevia.strata.ui.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.platform.AppMode
import com.jalnevia.strata.platform.LauncherIcon
import com.jalnevia.strata.platform.LauncherIcons
import com.jalnevia.strata.ui.albums.SensitiveLock

/**
 * Strata's own settings: launcher icons, the sensitive lock and shortcuts back into the app.
 */
class StrataSettingsActivity : AppCompatActivity() {

    /**
     * Built on first use, from render(), and uses the application context rather than the
     * activity.
     */
    private val icons by lazy { LauncherIcons(PackageManagerSwitch(applicationContext)) }
    /**
     * Assigned in onCreate before the first render(); calling render() earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var filesSwitch: MaterialSwitch
    private lateinit var gallerySwitch: MaterialSwitch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.st_activity_settings)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<View>(R.id.openFiles).setOnClickListener { open(AppMode.FILES) }
        findViewById<View>(R.id.openGallery).setOnClickListener { open(AppMode.GALLERY) }
        // Starts StrataActivity in a new task with the settings action, then closes this screen.
        findViewById<View>(R.id.serverUpdates).setOnClickListener {
            startActivity(
                Intent(this, StrataActivity::class.java)
                    .setAction("com.jalnevia.strata.action.OPEN_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            finish()
        }

        filesSwitch = findViewById(R.id.iconFiles)
        gallerySwitch = findViewById(R.id.iconGallery)
        // Shown only on Android 10 and later.
        findViewById<View>(R.id.iconsPlaceholder)
            .visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) View.VISIBLE else View.GONE

        val lock = findViewById<MaterialSwitch>(R.id.sensitiveLock)
        lock.isChecked = SensitiveLock.enabled(this)
        // The lock switch writes straight through to SensitiveLock; its state is read only here,
        // not refreshed on resume.
        lock.setOnCheckedChangeListener { _, on -> SensitiveLock.setEnabled(this, on) }

        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads icon state so the switches match any change made while this screen was in the
        // background.
        render()
    }

    private fun render() {
        bindSwitch(filesSwitch, LauncherIcon.FILES)
        bindSwitch(gallerySwitch, LauncherIcon.GALLERY)
        // The card shows only when noneShown() reports true.
        findViewById<View>(R.id.iconsNoneCard).visibility =
            if (icons.noneShown()) View.VISIBLE else View.GONE
    }

    private fun bindSwitch(s: MaterialSwitch, icon: LauncherIcon) {
        // Detach while setting the checked state, or setChecked() fires the listener.
        s.setOnCheckedChangeListener(null)
        s.isChecked = icons.shown(icon)
        // On a RuntimeException the error text, or else the exception's class name, goes to a
        // snackbar; render() then resets the switch to the real state, so a failed toggle flips
        // back.
        s.setOnCheckedChangeListener { _, on ->
            try {
                icons.set(icon, on)
            } catch (e: RuntimeException) {
                Snackbar.make(s, getString(R.string.st_icons_failed, e.message ?: e.javaClass.simpleName), Snackbar.LENGTH_LONG)
                    .show()
            }
            // This does not loop, because bindSwitch removes the listener before setting
            // isChecked.
            render()
        }
    }

    private fun open(mode: AppMode) {
        // Any mode other than GALLERY maps to the open-files action.
        val action = if (mode == AppMode.GALLERY) "com.jalnevia.strata.action.OPEN_GALLERY"
        else "com.jalnevia.strata.action.OPEN_FILES"
        startActivity(
            Intent(this, StrataActivity::class.java)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }
}
