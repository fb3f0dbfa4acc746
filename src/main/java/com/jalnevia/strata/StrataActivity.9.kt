package com.jalnevia.strata

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.DownloadSink
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.UpdateDecision
import com.jalnevia.strata.ui.backup.RestoreOfferSheet
import com.jalnevia.strata.ui.sheets.ShareSheet
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import com.jalnevia.strata.update.ApkInstaller
import com.jalnevia.strata.update.UpdatePolicy
import com.jalnevia.strata.update.UpdateScheduler
import com.jalnevia.strata.util.Format

class StrataActivity : AppCompatActivity(), RestoreOfferSheet.Host, ViewerHost {

    /** Download waiting for the storage permission answer. */
    private var pendingDownload: Pair<String, String?>? = null
    /**
     * Launchers must be registered before the activity is started, which is why this is created as
     * a field initializer.
     */
    private val storagePermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = pendingDownload
            // The pending download is cleared before it runs, so only one permission answer can
            // start it. A denial drops it without retrying.
            pendingDownload = null
            if (granted && pending != null) viewModel.download(pending.first, pending.second)
        }

    private lateinit var uploadFab: ExtendedFloatingActionButton
    private lateinit var vaultSheet: BottomSheetBehavior<View>

    // --- commands -------------------------------------------------------

    fun openEntry(path: String, owner: String?, isDir: Boolean) {
        // Only directories are opened here. File taps do nothing.
        if (!isDir) return
        // When no location has been loaded yet, a default DriveLocation is used.
        val location = viewModel.location.value ?: DriveLocation()
        if (owner != null && location.owner != owner) {
            // Switching to another owner's files starts from a fresh back stack.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            viewModel.open(DriveLocation(path, owner, owner))
        } else {
            // A null or unchanged owner stays in the current location, and only the path is
            // replaced.
            viewModel.open(location.copy(path = path))
        }
    }

    fun requestPreview(path: String, owner: String?) {
        viewModel.preview(path, owner)
    }

    fun requestDownload(path: String, owner: String?) {
        // The permission is asked for only where DownloadSink reports that legacy storage needs
        // it.
        if (DownloadSink.needsLegacyStoragePermission() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Only one download is held. A second request made before the answer arrives replaces
            // the first one.
            pendingDownload = path to owner
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        viewModel.download(path, owner)
    }

    fun showShareSheet(path: String, isFolder: Boolean) {
        ShareSheet.newInstance(path, isFolder).show(supportFragmentManager, "share")
    }

    fun trashEntry(name: String, path: String) {
        viewModel.trash(path, name)
    }

    fun confirmDelete(name: String, path: String, fromTrash: Boolean) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_confirm_title)
            .setMessage(getString(R.string.delete_confirm_body, name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete_forever) { _, _ ->
                viewModel.deleteForever(path, name, fromTrash)
            }
            .show()
    }

    fun promptRename(name: String, path: String) {
        textPrompt(
            title = getString(R.string.action_rename),
            hint = getString(R.string.rename_hint),
            initial = name,
            positive = getString(R.string.action_save),
        ) { viewModel.rename(path, it) }
    }

    private fun promptNewFolder() {
        textPrompt(
            title = getString(R.string.drive_new_folder),
            hint = getString(R.string.drive_new_folder_hint),
            initial = "",
            positive = getString(R.string.action_create),
        ) { viewModel.createFolder(it) }
    }

    private fun textPrompt(
        title: String,
        hint: String,
        initial: String,
        positive: String,
        onValue: (String) -> Unit,
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        val layout = view.findViewById<TextInputLayout>(R.id.inputLayout)
        val field = view.findViewById<TextInputEditText>(R.id.input)
        layout.hint = hint
        // With the selection below, a name with no dot such as "notes" is fully selected (0..5).
        // An empty initial value gives an empty selection at 0.
        field.setText(initial)
        // Pre-select the stem so renaming "a.txt" doesn't type over the dot.
        field.setSelection(0, initial.substringBeforeLast('.', initial).length)

        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(positive) { _, _ -> onValue(field.text?.toString().orEmpty()) }
            .show()
        field.requestFocus()
    }

    fun showVaultTools() {
        viewModel.loadInvites()
        vaultSheet.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun showServerSettings(onSaved: (() -> Unit)? = null) {
        val settings = viewModel.settings
        val view = layoutInflater.inflate(R.layout.dialog_server_settings, null)
        val layout = view.findViewById<TextInputLayout>(R.id.serverUrlLayout)
        val field = view.findViewById<TextInputEditText>(R.id.serverUrlInput)
        val updateChecks = view.findViewById<MaterialSwitch>(R.id.updatesSwitch)
        val autoInstall = view.findViewById<MaterialSwitch>(R.id.autoUpdatesSwitch)

        field.setText(settings.serverUrl)
        updateChecks.isChecked = settings.updateChecksEnabled
        autoInstall.isChecked = settings.autoInstallUpdates

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_title)
            .setView(view)
            .setNeutralButton(R.string.settings_reset, null)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null) // overridden below to validate
            .create()
        // Dialog buttons exist only once the dialog is shown. Replacing the positive click handler
        // here stops the automatic dismiss, so an invalid URL keeps the dialog open with an error.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                field.setText("https://sync.example/api")
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val url = AppSettings.normalizeServerUrl(field.text?.toString())
                if (url == null) {
                    layout.error = getString(R.string.settings_invalid_url)
                    return@setOnClickListener
                }
                // This must be computed before serverUrl is overwritten on the next line.
                val changed = url != settings.serverUrl
                settings.serverUrl = url
                settings.updateChecksEnabled = updateChecks.isChecked
                settings.autoInstallUpdates = autoInstall.isChecked
                // The dialog is dismissed by hand because the default dismiss-on-click was
                // replaced above.
                dialog.dismiss()
                // This runs after the settings are written and before any sign-out.
                onSaved?.invoke()
                // A session signed in against the old server is dropped.
                if (changed && viewModel.isSignedIn()) {
                    snack("Server changed; sign in again to use it")
                    viewModel.signOut()
                }
            }
        }
        dialog.show()
    }

    private fun showKeyMissing() {
        // No dialog is shown while the "signin" fragment is present.
        if (supportFragmentManager.findFragmentByTag("signin") != null) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.account_key_missing)
            .setMessage(R.string.sign_in_key_missing)
            .setNegativeButton(R.string.action_later, null)
            .setPositiveButton(R.string.action_sign_in_again) { _, _ ->
                viewModel.signOut()
            }
            .show()
    }

    // --- updates ----------------------------------------------------------

    private fun showUpdatePrompt(decision: UpdateDecision) {
        // Builds installed by a known store are sent back to that store.
        val store = ApkInstaller.installerOf(this)?.takeIf { it in UpdatePolicy.STORE_INSTALLERS }
        // An in-app install needs a checksum and a known, non-zero size.
        val selfInstallable = store == null && decision.sha256 != null &&
            (decision.sizeBytes ?: 0L) > 0L

        // The message is built as the body, then the size, the notes and the required note, each
        // after a blank line.
        val message = buildString {
            append(getString(
                if (selfInstallable) R.string.update_body_install else R.string.update_body,
                "1.7.0",
            ))
            // A null or zero size adds nothing to the message.
            decision.sizeBytes?.takeIf { it > 0L }?.let {
                append("\n\n").append(Format.size(it))
            }
            decision.notes?.let { append("\n\n").append(it) }
            if (decision.required) append("\n\n").append(getString(R.string.update_required))
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.update_title, decision.version))
            .setMessage(message)
            .setNegativeButton(R.string.action_later) { _, _ ->
                viewModel.settings.snoozeUpdate(decision)
            }
            .setPositiveButton(
                when {
                    // selfInstallable already requires store == null, so these two cases never
                    // overlap.
                    selfInstallable -> R.string.update_install
                    store != null -> R.string.update_open_store
                    else -> R.string.update_download
                },
            ) { _, _ ->
                if (selfInstallable) {
                    UpdateScheduler.installNow(applicationContext)
                    snack(getString(R.string.update_downloading, decision.version))
                } else {
                    // Store builds open the store page when one is given.
                    val url = if (store != null) decision.storeUrl ?: decision.downloadUrl
                    else decision.downloadUrl
                    // This catches the failure when no app can handle the URL, so no error escapes
                    // the click.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }.onFailure { snack("No browser to open $url", isError = true) }
                }
            }
            // A required update can't be cancelled with back or an outside tap.
            .setCancelable(!decision.required)
            .show()
    }

    // --- small helpers --------------------------------------------------

    fun copyToClipboard(text: String, silent: Boolean = false) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Strata link", text))
        // Android 13+ shows its own confirmation overlay for every clip write.
        if (!silent && Build.VERSION.SDK_INT < 33) {
            snack(getString(R.string.copied))
        }
    }

    fun snack(text: String, isError: Boolean = false) {
        // Errors stay on screen longer than normal messages.
        val bar = Snackbar.make(
            findViewById(R.id.root),
            text,
            if (isError) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT,
        )
        // The snackbar is anchored above the button only while it is visible.
        if (uploadFab.visibility == View.VISIBLE) bar.anchorView = uploadFab
        bar.show()
    }

    // --- ViewerHost -----------------------------------------------------

    override suspend fun thumb(item: ViewerItem): Bitmap? = null

    /**
     * This host supplies no thumbnails, and both lookups always return null.
     */
    override fun cachedThumb(item: ViewerItem): Bitmap? = null

    companion object
}
