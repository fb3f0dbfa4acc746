/*
 * Shows a backup-service screen: whether a detected app is present, the last backup summary,
 * connection credentials with copy buttons, and a revocable list of app passwords. State flows one
 * way from NbSeedvaultViewModel's observed state into render, which switches on Loading, Failed or
 * Ready. Button clicks call back into the view model through create, dismiss, load and revoke.
 * Views are looked up by id on every render instead of being cached, so each render needs the
 * fragment's view to exist.
 */
package com.jalnevia.strata.seedvault

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.util.Format

class NbSeedvaultFragment : Fragment() {

    /**
     * Obtained with viewModels(), so the view model is scoped to this fragment and survives
     * configuration changes; that lets a finished state outlive the view.
     */
    private val vm: NbSeedvaultViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.nb_fragment_seedvault, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Detection runs again each time the view is created, and the settings button's listener
        // captures this result.
        val presence = SeedvaultDetector.detect(requireContext().packageManager)
        view.findViewById<TextView>(R.id.nbSeedvaultNotInstalled).visibility =
            if (presence.show) View.GONE else View.VISIBLE

        view.findViewById<MaterialButton>(R.id.nbSeedvaultCreate).setOnClickListener { vm.create() }
        view.findViewById<MaterialButton>(R.id.nbSeedvaultDone).setOnClickListener { vm.dismiss() }
        view.findViewById<MaterialButton>(R.id.nbSeedvaultOpenSettings).setOnClickListener {
            // Fall back to a manual hint when the settings screen can't be opened.
            try {
                startActivity(SeedvaultDetector.settingsIntent(presence))
            } catch (_: ActivityNotFoundException) {
                snack(getString(R.string.nb_seedvault_open_settings_manual))
            } catch (_: SecurityException) {
                snack(getString(R.string.nb_seedvault_open_settings_manual))
            }
        }

        // Observing with viewLifecycleOwner drops the observer when the view is destroyed. On
        // recreation the current value is delivered again, so a retained Ready or Failed state is
        // redrawn without calling load.
        vm.state.observe(viewLifecycleOwner) { render(it) }
        // Load on first creation, or again when the state is still Loading.
        if (savedInstanceState == null || vm.state.value is SeedvaultState.Loading) {
            vm.load()
        }
    }

    private fun render(state: SeedvaultState) {
        // Returns without drawing if the view has already been torn down.
        val root = view ?: return
        val status = root.findViewById<TextView>(R.id.nbSeedvaultStatus)
        val error = root.findViewById<TextView>(R.id.nbSeedvaultError)
        val creds = root.findViewById<View>(R.id.nbSeedvaultCredentials)
        val create = root.findViewById<MaterialButton>(R.id.nbSeedvaultCreate)
        // The error text is hidden up front so only the Failed branch shows it; otherwise a
        // previous error would stay on screen after a later Ready.
        error.visibility = View.GONE

        when (state) {
            is SeedvaultState.Loading -> {
                status.text = getString(R.string.nb_seedvault_loading)
                creds.visibility = View.GONE
                create.isEnabled = false
            }

            is SeedvaultState.Failed -> {
                status.text = ""
                error.text = if (state.signInAgain) getString(R.string.nb_seedvault_sign_in)
                else getString(R.string.nb_error, state.message)
                error.visibility = View.VISIBLE
                // When sign-in is required, Create is disabled; other failures leave Create
                // enabled.
                create.isEnabled = !state.signInAgain
                creds.visibility = View.GONE
            }

            is SeedvaultState.Ready -> {
                create.isEnabled = true
                // With LastBackup.Never, the file count and byte size in state.status are not
                // shown.
                status.text = when (val last = state.lastBackup) {
                    LastBackup.Never -> getString(R.string.nb_seedvault_never)
                    is LastBackup.At -> getString(
                        R.string.nb_seedvault_last,
                        Format.relative(last.epochMs),
                        state.status.files,
                        Format.size(state.status.bytes),
                    )
                }
                // The credentials box's visibility in the Ready case is decided entirely by
                // renderCredentials: it is visible only when credentials are non-null.
                renderCredentials(root, state.credentials)
                renderPasswords(root, state.status.appPasswords)
            }
        }
    }

    private fun renderCredentials(root: View, credentials: SeedvaultCredentials?) {
        val box = root.findViewById<View>(R.id.nbSeedvaultCredentials)
        if (credentials == null) {
            box.visibility = View.GONE
            return
        }
        box.visibility = View.VISIBLE
        root.findViewById<TextView>(R.id.nbSeedvaultUrl).text = credentials.url
        root.findViewById<TextView>(R.id.nbSeedvaultUser).text = credentials.username
        root.findViewById<TextView>(R.id.nbSeedvaultPassword).text = credentials.password
        // Each render replaces these listeners, so they always copy the currently shown values.
        // Only the password is copied with the sensitive flag.
        root.findViewById<MaterialButton>(R.id.nbSeedvaultCopyUrl)
            .setOnClickListener { copy(getString(R.string.nb_seedvault_url), credentials.url, false) }
        root.findViewById<MaterialButton>(R.id.nbSeedvaultCopyUser)
            .setOnClickListener { copy(getString(R.string.nb_seedvault_user), credentials.username, false) }
        root.findViewById<MaterialButton>(R.id.nbSeedvaultCopyPassword)
            .setOnClickListener { copy(getString(R.string.nb_seedvault_password), credentials.password, true) }
    }

    private fun renderPasswords(root: View, entries: List<AppPasswordEntry>) {
        val list = root.findViewById<LinearLayout>(R.id.nbSeedvaultPasswords)
        // The list is rebuilt from scratch on every render, so repeated Ready states never
        // duplicate rows.
        list.removeAllViews()
        root.findViewById<View>(R.id.nbSeedvaultPasswordsTitle).visibility =
            if (entries.isEmpty()) View.GONE else View.VISIBLE
        entries.forEach { entry ->
            val row = layoutInflater.inflate(R.layout.nb_item_app_password, list, false)
            row.findViewById<TextView>(R.id.nbAppPasswordName).text =
                entry.deviceName.ifEmpty { entry.id }
            // lastWriteAt takes precedence over lastUsedAt. When parseIso yields null, the row
            // shows the unused text instead of a relative time.
            val used = Format.parseIso(entry.lastWriteAt ?: entry.lastUsedAt)
            row.findViewById<TextView>(R.id.nbAppPasswordUsed).text =
                if (used == null) getString(R.string.nb_seedvault_password_unused)
                else getString(R.string.nb_seedvault_password_used, Format.relative(used))
            row.findViewById<MaterialButton>(R.id.nbAppPasswordRevoke)
                .setOnClickListener { confirmRevoke(entry) }
            list.addView(row)
        }
    }

    private fun confirmRevoke(entry: AppPasswordEntry) {
        // Revocation runs only from the positive button. Cancel just closes the dialog without
        // touching the view model.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.nb_seedvault_revoke_title)
            .setMessage(
                getString(
                    R.string.nb_seedvault_revoke_body,
                    entry.deviceName.ifEmpty { entry.id },
                ),
            )
            .setPositiveButton(R.string.action_revoke) { _, _ -> vm.revoke(entry.id) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Copy a value to the clipboard; sensitive values are flagged so the system can hide them
     *  in previews. */
    private fun copy(label: String, value: String, sensitive: Boolean) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, value)
        if (sensitive) {
            // The flag is attached through the clip description's extras under the platform's
            // is-sensitive key, and only when the caller asks for it.
            clip.description.extras = PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }
        cm.setPrimaryClip(clip)
        // From Android 13 (Tiramisu) onward the system shows its own clipboard confirmation, so
        // the snackbar appears only on older versions to avoid a double notice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            snack(getString(R.string.nb_seedvault_copied, label))
        }
    }

    private fun snack(text: String) {
        // If the view is already gone, the message is silently dropped rather than throwing.
        view?.let { Snackbar.make(it, text, Snackbar.LENGTH_LONG).show() }
    }
}
