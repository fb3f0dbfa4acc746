/*
 * Shows one list whose mode argument, read again on each access, picks the view model data source,
 * the toolbar action and the row layout. In free mode, rows start selected and a set of deselected
 * keys records the opt-outs, so the summary and the delete list are both found by filtering the
 * current candidates against that set. Freeing goes confirm dialog, then storage-permission gate,
 * then view model delete. The view model may call back with a system IntentSender, and the
 * remaining items are kept until that result returns. Restoring passes through the same permission
 * gate.
 */
package com.jalnevia.strata.ui.backup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.FreeCandidate
import com.jalnevia.strata.backup.FreeUpSpace
import com.jalnevia.strata.util.Format

/**
 * Two modes over the same machinery:
 *
 * - [MODE_FREE] — Free up space. Lists local files that can be freed from the device;
 *   after confirming, the selected ones are deleted locally.
 * - [MODE_ONLY] — browse everything marked Strata-only and restore it locally.
 */
class StrataOnlyFragment : BackupListFragment() {

    companion object {
        private const val ARG_MODE = "mode"
        const val MODE_FREE = "free"
        const val MODE_ONLY = "only"
        private const val UI_PREFS = "strata_ui"
        private const val KEY_MANAGE_MEDIA_OFFERED = "offered_manage_media"

        fun newInstance(mode: String) = StrataOnlyFragment().apply {
            arguments = bundleOf(ARG_MODE to mode)
        }
    }

    /**
     * requireArguments throws if the fragment was built without newInstance; a bundle lacking the
     * key falls back to free mode.
     */
    private val mode: String get() = requireArguments().getString(ARG_MODE) ?: MODE_FREE

    override val titleRes: Int
        get() = if (mode == MODE_FREE) R.string.backup_free_up else R.string.backup_strata_only
    override val emptyTitleRes: Int
        get() = if (mode == MODE_FREE) R.string.backup_free_empty_title else R.string.backup_only_empty_title
    override val emptyBodyRes: Int
        get() = if (mode == MODE_FREE) R.string.backup_free_empty_body else R.string.backup_only_empty_body

    /**
     * The second lambda restores a single row by key; the third receives checkbox changes.
     */
    private val adapter = BackupRowAdapter(
        { },
        { row -> restoreOne(row.key) },
        { row, checked ->
            if (checked) unchecked.remove(row.key) else unchecked.add(row.key)
            // Checking removes the key from the opt-out set and unchecking adds it, so the summary
            // always reflects the current choice.
            updateSummary()
        },
    )
    override fun adapter(): RecyclerView.Adapter<*> = adapter

    /** The user's deselected items (free mode). Everything else is selected. */
    private val unchecked = HashSet<String>()

    override fun reload() {
        // The two modes fill different LiveData, and only the one observed below is shown.
        if (mode == MODE_FREE) vm.loadCandidates() else vm.loadFreed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.menu.add(
            if (mode == MODE_FREE) R.string.backup_free_action else R.string.backup_only_restore_all,
        ).apply {
            setIcon(if (mode == MODE_FREE) R.drawable.ic_delete_forever else R.drawable.ic_restore)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        }
        // A single menu item is added, so any click is treated as that action.
        toolbar.setOnMenuItemClickListener {
            if (mode == MODE_FREE) confirmFree() else restoreAll()
            true
        }

        if (mode == MODE_FREE) {
            offerManageMedia()
            vm.candidates.observe(viewLifecycleOwner) { items ->
                if (items == null) return@observe showList(false, true)
                adapter.submit(
                    items.map {
                        // The key is the media URI string, the same string that selected() and the
                        // checkbox callback compare against; checked state comes from the opt-out
                        // set, so deselections survive a reload.
                        BackupRow(
                            it.media.uri.toString(),
                            it.media.displayName,
                            "${it.media.relativePath} · ${Format.size(it.media.size)}",
                            true,
                            it.media.uri.toString() !in unchecked,
                        )
                    },
                )
                showList(true, items.isEmpty())
                // This runs after submit because the summary reads the freshly loaded candidates.
                updateSummary()
            }
        } else {
            vm.freed.observe(viewLifecycleOwner) { items ->
                if (items == null) return@observe showList(false, true)
                adapter.submit(
                    items.map {
                        BackupRow(
                            "${it.destinationId}\u0000${it.entry.path}",
                            it.displayName,
                            "${it.entry.attr("relative_path").orEmpty()} · " +
                                    Format.size(it.entry.size),
                            false,
                            false,
                            getString(R.string.backup_only_restore),
                        )
                    },
                )
                showList(true, items.isEmpty())
                // An empty list clears the summary; otherwise it shows the count and the summed
                // entry sizes.
                setSummary(
                    if (items.isEmpty()) null else getString(
                        R.string.backup_only_summary, items.size,
                        Format.size(items.sumOf { it.entry.size }),
                    ),
                )
            }
        }
    }

    /** Free mode: the items still selected for freeing. */
    private fun selected(): List<FreeCandidate> =
        vm.candidates.value.orEmpty().filter { it.media.uri.toString() !in unchecked }

    /**
     * The checkbox callback is shared by both modes, so restore mode exits here.
     */
    private fun updateSummary() {
        if (mode != MODE_FREE) return
        val sel = selected()
        // Example: candidates of 10, 20 and 30 MB with the 20 MB one unchecked give 2 items and 40
        // MB; a null or empty candidate list clears the summary.
        setSummary(
            if (vm.candidates.value.isNullOrEmpty()) null
            else getString(R.string.backup_free_summary, sel.size, Format.size(sel.sumOf { it.media.size })),
        )
    }

    private fun confirmFree() {
        // The selection is captured now, so checkbox changes made while the dialog is open do not
        // alter what gets deleted.
        val sel = selected()
        if (sel.isEmpty()) return
        // launchConfirmation is passed so the view model can ask for system consent and then
        // resume.
        val action: () -> Unit = {
            vm.deleteCandidates(sel, ::launchConfirmation)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_free_up)
            .setMessage(getString(R.string.backup_free_confirm, sel.size, Format.size(sel.sumOf { it.media.size })))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.backup_free_action) { _, _ -> withStorage(action) }
            .apply {
                // Offer the media-management grant when the device supports it.
                if (FreeUpSpace.manageMediaIntent(requireContext()) != null) {
                    setNeutralButton(R.string.dash_manage_media_allow) { _, _ -> openManageMedia() }
                }
            }
            .show()
    }

    /** Offers the media-management grant once, when the device supports it. */
    private fun offerManageMedia() {
        // The fragment may already be detached, in which case nothing is offered.
        val ctx = context ?: return
        if (FreeUpSpace.manageMediaIntent(ctx) == null) return
        val prefs = ctx.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_MANAGE_MEDIA_OFFERED, false)) return
        // The flag is stored before showing, so even a dismissed dialog is never offered again.
        prefs.edit().putBoolean(KEY_MANAGE_MEDIA_OFFERED, true).apply()
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.backup_manage_media_title)
            .setMessage(R.string.backup_manage_media_body)
            .setNegativeButton(R.string.action_later, null)
            .setPositiveButton(R.string.dash_manage_media_allow) { _, _ -> openManageMedia() }
            .show()
    }

    private fun openManageMedia() {
        // Without a supported intent, the tap does nothing.
        val intent = FreeUpSpace.manageMediaIntent(requireContext()) ?: return
        // Falls back to a hint if the settings page can't be opened.
        runCatching { startActivity(intent) }
            .onFailure { BackupUi.snack(this, getString(R.string.backup_manage_media_body)) }
    }

    // ── Storage permission ──
    // Below Android 10, freeing and restoring need legacy write access to external storage.

    private var pendingAction: (() -> Unit)? = null
    /**
     * Registered as a field initializer, which the Activity Result API requires before the
     * fragment starts.
     */
    private val storagePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val action = pendingAction ?: return@registerForActivityResult
            // Cleared before running, so a later result cannot replay the action; a null pending
            // action means the result is ignored.
            pendingAction = null
            if (granted) action() else BackupUi.snack(this, getString(R.string.permission_storage_needed))
        }

    private fun withStorage(action: () -> Unit) {
        // From Android 10 on this is always false and the action runs at once.
        val needs = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
        if (needs) {
            // Only one action can wait; a second request before the result replaces the first.
            pendingAction = action
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            action()
        }
    }

    /**
     * Holds the candidates still to delete between launching the system prompt and getting its
     * result.
     */
    private var pendingDelete: List<FreeCandidate> = emptyList()
    private val confirm =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The same callback is passed again so further consent prompts can follow.
                vm.deletionConfirmed(pendingDelete, ::launchConfirmation)
            } else {
                BackupUi.snack(this, getString(R.string.backup_free_cancelled))
            }
        }

    /**
     * Used by the view model as a function reference whenever it needs user consent.
     */
    internal fun launchConfirmation(sender: IntentSender, remaining: List<FreeCandidate>) {
        pendingDelete = remaining
        confirm.launch(IntentSenderRequest.Builder(sender).build())
    }

    private fun restoreOne(key: String) {
        // Returns quietly if the row no longer exists in the freed list.
        val item = vm.freed.value.orEmpty()
            .firstOrNull { "${it.destinationId}\u0000${it.entry.path}" == key } ?: return
        withStorage { vm.restoreFreed(listOf(item)) }
    }

    private fun restoreAll() {
        val all = vm.freed.value.orEmpty()
        // An empty list triggers neither a permission request nor a restore.
        if (all.isNotEmpty()) withStorage { vm.restoreFreed(all) }
    }
}
