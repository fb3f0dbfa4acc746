/*
 * Shows the user's backup destinations, a health dashboard, WhatsApp protection cards and the run
 * history, all fed by a `BackupViewModel` shared with the host activity. `onViewCreated` binds the
 * views, then registers LiveData observers that redraw each section: `render` for destination
 * rows, `renderRunning` for live progress, `renderDashboard` for health and quota, and
 * `renderHistory` for past runs. User actions open dialogs or system folder pickers and end in
 * view-model calls. Two fields, `pendingRegrant` and `pendingWhatsApp`, carry the user's intent
 * across a picker round trip; the picker result handlers read them and clear them before anything
 * else.
 */
package com.jalnevia.strata.ui.backup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupStatusSurfaces
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.RunRecord
import com.jalnevia.strata.backup.WhatsAppPreset
import com.jalnevia.strata.util.Format
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The user's backup destinations and run history.
 */
class BackupFragment : Fragment() {

    /**
     * Scoped to the activity, so every fragment in the same activity that asks for
     * `BackupViewModel` this way gets this instance; internal visibility lets other classes in the
     * module read it.
     */
    internal val vm: BackupViewModel by activityViewModels()
    /**
     * These lateinit views are assigned in `onViewCreated` before any observer is registered, so
     * the render methods can use them; reading one earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var destinations: LinearLayout
    private lateinit var noDestinations: TextView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var historyList: LinearLayout

    /** Whether the full history is shown; not kept across recreation. */
    private var historyExpanded = false

    /** Folded history, cached so expanding or collapsing redraws without a reload. */
    private var historyItems: List<HistoryItem> = emptyList()

    /** Kept here because the system folder picker has no app state to carry it. */
    private var pendingWhatsApp: Pair<String, WhatsAppPreset.Variant>? = null

    /** The phone-space card, bound when the screen resumes. */
    private var phoneSpace: PhoneSpaceCard? = null

    /**
     * Set when a fix targets an existing folder destination: the folder selected next replaces
     * this destination's grant rather than adding a new one.
     */
    private var pendingRegrant: String? = null

    /**
     * Registered as a property initializer because `registerForActivityResult` must be called
     * before the fragment is created. One launcher serves two flows: adding a new folder
     * destination, and re-granting an existing one when `pendingRegrant` is set.
     */
    private val destinationTree = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? ->
        val regrant = pendingRegrant
        // Cleared before the null check so a cancelled picker also ends the re-grant; otherwise
        // the next plain "add folder" would be treated as a re-grant of a stale destination.
        pendingRegrant = null
        // A cancelled picker returns null, so nothing is persisted and no destination changes.
        if (uri == null) return@registerForActivityResult
        // Re-authorising an existing destination: the new grant replaces its folder.
        if (regrant != null) {
            // The persistable grant is taken before the view model receives the new tree, so the
            // folder stays accessible after the app process ends.
            persist(uri)
            // The new tree goes to the destination id captured in `applyFix`, and the profile
            // check below is skipped for this path.
            vm.regrantFolder(regrant, uri, FixFolderDoneCallback(this))
            return@registerForActivityResult
        }
        // Enforce the profile before persisting anything.
        if (!com.jalnevia.strata.data.ClientPolicy.destinationAllowed(vm.clientConfig(), vm.treeKind(uri))) {
            BackupUi.snack(this, getString(R.string.backup_destination_not_allowed))
            // Returning before `persist` means a folder the profile refuses keeps no persisted
            // permission.
            return@registerForActivityResult
        }
        // Reached only after the policy check passes; the chosen tree travels into the format
        // callback, so the destination is added only once a format is picked.
        persist(uri)
        // The format dialog preselects "strata"; only that format asks about encryption.
        chooseFormat("strata", AddFolderFormatCallback(this, uri))
    }

    /** Adds the picked WhatsApp folder to the destination chosen before the picker opened. */
    private val whatsappTree = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? ->
        val (destinationId, variant) = pendingWhatsApp ?: return@registerForActivityResult
        // Cleared before the null check, so a cancelled picker also drops the pending choice. The
        // field is not saved, so if the fragment is recreated while the picker is open, the result
        // is dropped by the elvis return above.
        pendingWhatsApp = null
        if (uri == null) return@registerForActivityResult
        // Persisted even when the folder looks wrong, because the addition below still goes ahead.
        persist(uri)
        // Warn instead of refusing: SAF hands back whatever was selected.
        val chosen = WhatsAppPreset.primaryPathOfTree(uri.toString())
        // The match ignores case, so a tree path that differs from `variant.folderPath` only in
        // letter case still counts as correct. A null path, or any other path, only produces a
        // warning snackbar.
        if (chosen == null || !chosen.equals(variant.folderPath, ignoreCase = true)) {
            BackupUi.snack(this, getString(R.string.whatsapp_wrong_folder, variant.label))
        }
        // Runs whether or not the warning above was shown.
        vm.addWhatsApp(destinationId, variant, uri, WhatsAppAddedCallback(this, variant))
    }

    /**
     * Only inflates the layout; all binding and wiring happens in `onViewCreated`.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_backup, container, false)

    /**
     * Observers are tied to `viewLifecycleOwner`, so they stop when the view is destroyed and
     * start again with a fresh view. The view-model refresh at the end fills the first render.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        destinations = view.findViewById(R.id.destinations)
        historyList = view.findViewById(R.id.history)
        noDestinations = view.findViewById(R.id.noDestinations)
        progress = view.findViewById(R.id.progress)

        // Pops the parent manager's back stack, the same stack `open` pushes onto.
        view.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<View>(R.id.addDestination).setOnClickListener { chooseDestinationKind() }
        view.findViewById<View>(R.id.setupPhone).setOnClickListener { openSetup() }
        // Passes null as the destination to `runNow`, unlike the per-row buttons, which pass their
        // own config.
        view.findViewById<View>(R.id.backupAll).setOnClickListener { backUpNow(null) }
        view.findViewById<View>(R.id.restore).setOnClickListener { chooseRestoreSource() }
        view.findViewById<View>(R.id.freeUp).setOnClickListener {
            // The same screen opens in two modes, selected by the "free" or "only" argument and
            // given separate back-stack tags.
            open(StrataOnlyFragment.newInstance("free"), "free_up")
        }
        view.findViewById<View>(R.id.strataOnly).setOnClickListener {
            open(StrataOnlyFragment.newInstance("only"), "strata_only")
        }

        view.findViewById<View>(R.id.battery).setOnClickListener { showBatteryGuidance() }

        // Seedvault only when the OS actually carries it; a failed detection hides the option.
        val nbSeedvault = view.findViewById<View>(R.id.nbSeedvault)
        // Any exception thrown during detection becomes false, which hides the entry.
        val present = runCatching {
            com.jalnevia.strata.seedvault.SeedvaultDetector.detect(requireContext().packageManager).show
        }.getOrDefault(false)
        nbSeedvault.visibility = if (present) View.VISIBLE else View.GONE
        nbSeedvault.setOnClickListener { open(com.jalnevia.strata.seedvault.NbSeedvaultFragment(), "nb_seedvault") }

        // Offer only where the profile permits freeing up space.
        val surfaces = com.jalnevia.strata.data.ClientPolicy.surfaces(vm.clientConfig())
        // The phone-space card in `onResume` is gated on the same `freeUpSpace` flag.
        view.findViewById<View>(R.id.freeUp).visibility =
            if (!surfaces.freeUpSpace) View.GONE else View.VISIBLE

        // The card's action opens the same "only" screen as the `strataOnly` button.
        phoneSpace = PhoneSpaceCard(this, view.findViewById(R.id.phoneSpaceCard)) {
            open(StrataOnlyFragment.newInstance("only"), "strata_only")
        }

        // The settings sheet is a child of this fragment, so its save result arrives here. The flags
        // decide follow-ups that need the host (a permission request, the battery sheet).
        childFragmentManager.setFragmentResultListener(
            "strata.destination_settings.saved", viewLifecycleOwner,
        ) { _, result ->
            vm.refresh()
            // Explicit alias for the fragment, used inside the result lambda.
            val parent = this@BackupFragment
            // The flag is read from the result Bundle; a missing key reads as false, so no
            // follow-up happens.
            if (result.getBoolean("offer_battery")) {
                parent.showBatteryGuidance()
            }
            // Requested only on API 33 and later, where `POST_NOTIFICATIONS` is a runtime
            // permission.
            if (result.getBoolean("ask_notifications") &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            ) parent.notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // Each LiveData emission rebuilds the destination rows from scratch.
        vm.rows.observe(viewLifecycleOwner) { render(it) }
        vm.history.observe(viewLifecycleOwner) { renderHistory(it) }
        vm.busy.observe(viewLifecycleOwner) {
            progress.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
        vm.messages.observe(viewLifecycleOwner) { BackupUi.show(this, it) }
        // The report is consumed here; when `consume()` yields null, no snackbar is shown.
        vm.runReport.observe(viewLifecycleOwner) { event -> event.consume()?.let { showRunReport(it) } }
        // On each WorkInfo update, running progress is painted first. A refresh follows only when
        // some work has reached a finished state, so plain progress ticks do not reload the rows.
        vm.work.observe(viewLifecycleOwner) { infos ->
            renderRunning(vm.runningFrom(infos))
            vm.present(infos)
            // A finished run may have changed the rows.
            if (infos.any { it.state.isFinished }) vm.refresh()
        }
        // A null dashboard state leaves the last painted dashboard in place.
        vm.dashboard.observe(viewLifecycleOwner) { state -> state?.let { renderDashboard(it) } }
        val photos = view.findViewById<View>(R.id.dashAllowPhotos)
        photos.setOnClickListener {
            photosPermission.launch(com.jalnevia.strata.backup.sets.PhotosSource.requestPermissions())
        }
        view.findViewById<View>(R.id.dashEmptyTrash).setOnClickListener {
            (activity as? com.jalnevia.strata.StrataActivity)?.openTrash()
        }
        // This initial refresh covers first display; `onResume` refreshes again each time the
        // screen returns.
        vm.refresh()

        // A fix passed in arguments is applied only on first creation, so a recreated screen does
        // not reopen pickers or dialogs.
        if (savedInstanceState == null) {
            arguments?.getString(ARG_FIX)?.let(::applyFix)
        }
    }

    /**
     * Acts on one named fix. A missing destination acts on nothing.
     */
    fun applyFix(value: String) {
        // Public, so a caller may reach it while the fragment is detached; in that case it does
        // nothing.
        if (!isAdded) return
        // Routes the fix string to one action; the two routes that carry a destination id end
        // quietly when the id, its config or, for folders, its tree URI is missing.
        when (val route = FixRouter.route(value)) {
            is FixRoute.PickFolder -> {
                val id = route.destinationId ?: return
                val config = vm.destination(id) ?: return
                val previous = config.treeUri ?: return
                // Tell the user which folder to pick before the picker opens.
                pendingRegrant = config.id
                // The snackbar names the destination so the user knows which folder to pick.
                BackupUi.snack(this, getString(R.string.dash_fix_folder_pick, config.label))
                // Opens the picker at the destination's previous tree; the result comes back
                // through `destinationTree` with `pendingRegrant` set.
                destinationTree.launch(Uri.parse(previous))
            }
            is FixRoute.ConnectDrive -> {
                val id = route.destinationId ?: return
                val config = vm.destination(id) ?: return
                // Confirming starts a backup for this one destination; "later" just closes the
                // dialog.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.dash_fix_drive_title, config.label))
                    .setMessage(R.string.dash_fix_drive_body)
                    .setNegativeButton(R.string.action_later, null)
                    .setPositiveButton(R.string.dash_back_up_now) { _, _ -> vm.runNow(config) }
                    .show()
            }
            // Battery, photos, storage and restricted-settings fixes need no destination and act
            // at once.
            FixRoute.Battery -> showBatteryGuidance()
            FixRoute.AllowPhotos ->
                photosPermission.launch(com.jalnevia.strata.backup.sets.PhotosSource.requestPermissions())
            FixRoute.Storage -> showStorageHelp()
            FixRoute.RestrictedSettings ->
                com.jalnevia.strata.nativebridge.RestrictedSettings.showExplainer(requireActivity())
            // Nothing to do beyond being on this screen.
            FixRoute.OpenBackup, FixRoute.SignIn -> Unit
        }
    }

    private fun showStorageHelp() {
        // Nullable; when absent, the dialog offers only emptying trash or cancel.
        val upgrade = vm.clientConfig().upgradeUrl
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dash_storage_title)
            .setMessage(R.string.dash_storage_body)
            .setNegativeButton(R.string.dash_empty_trash) { _, _ ->
                (activity as? com.jalnevia.strata.StrataActivity)?.openTrash()
            }
            .setNeutralButton(android.R.string.cancel, null)
        // Without an upgrade destination there is only trash to offer.
        if (upgrade != null) {
            // Only added when an upgrade URL exists, so the dialog has two buttons without one.
            dialog.setPositiveButton(R.string.dash_get_more_storage) { _, _ -> openUrl(upgrade) }
        }
        dialog.show()
    }

    /**
     * If no activity can open the URL, the snackbar shows the URL itself instead of failing.
     */
    private fun openUrl(url: String) {
        runCatching {
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure { BackupUi.snack(this, url) }
    }

    /**
     * The rows and the dashboard are reloaded on every resume, so changes made on other screens
     * show up here.
     */
    override fun onResume() {
        super.onResume()
        vm.refresh()
        vm.loadDashboard()
        // The phone-space card is offered only once a Strata destination exists.
        val signedIn = runCatching {
            // Read straight from the config store rather than the view model; any failure counts
            // as having no Strata destination.
            com.jalnevia.strata.backup.BackupConfigStore(requireContext()).destinations().any { it.isStrata }
        }.getOrDefault(false)
        // The card shows only when a Strata destination exists and the profile allows freeing up
        // space.
        phoneSpace?.bind(signedIn && com.jalnevia.strata.data.ClientPolicy.surfaces(vm.clientConfig()).freeUpSpace)
    }

    /**
     * Paints the health section.
     */
    private fun renderDashboard(state: DashboardState) {
        // With no view, for example after it is destroyed, nothing is painted.
        val root = view ?: return
        val ctx = requireContext()

        val header = state.header
        root.findViewById<TextView>(R.id.dashHealthTitle).text = header.title.resolve(ctx)
        root.findViewById<TextView>(R.id.dashHealthDetail).apply {
            text = header.detail?.resolve(ctx)
            visibility = if (header.detail == null) View.GONE else View.VISIBLE
        }
        root.findViewById<ImageView>(R.id.dashHealthIcon).apply {
            // OK and INFO share the healthy icon; WARNING and ERROR share the warning icon. The
            // tint still tells each tone apart through `toneColor`.
            setImageResource(
                if (header.tone == Tone.OK || header.tone == Tone.INFO) R.drawable.ic_dash_health_ok
                else R.drawable.ic_dash_warning,
            )
            setColorFilter(ContextCompat.getColor(ctx, toneColor(header.tone)))
        }

        root.findViewById<TextView>(R.id.dashNext).apply {
            text = state.nextBackup?.resolve(ctx)
            // Hidden when there is no next-backup text, so no empty line remains.
            visibility = if (state.nextBackup == null) View.GONE else View.VISIBLE
        }

        val progressBar = root.findViewById<LinearProgressIndicator>(R.id.dashProgress)
        val progressText = root.findViewById<TextView>(R.id.dashProgressText)
        val running = state.progress
        // Bar and text share one visibility, so the text never shows without its bar.
        progressBar.visibility = if (running == null) View.GONE else View.VISIBLE
        progressText.visibility = progressBar.visibility
        if (running != null) {
            val pct = running.percent
            // A null percent means the total is unknown, so the bar switches to indeterminate
            // instead of showing 0.
            if (pct == null) progressBar.isIndeterminate = true
            else {
                progressBar.isIndeterminate = false
                // Setting `isIndeterminate` to false first makes the determinate value visible;
                // the `true` argument animates the change.
                progressBar.setProgressCompat(pct, true)
            }
            progressText.text = getString(
                R.string.backup_progress_files,
                running.filesDone,
                running.filesTotal,
                Format.size(running.uploaded),
            )
        }

        // The partial-photos banner depends only on the dashboard flag.
        root.findViewById<View>(R.id.dashPartialBanner).visibility =
            if (state.partialPhotos) View.VISIBLE else View.GONE

        renderCategories(root, state.categories)
        renderQuota(root, state.quota)
        renderDevices(root, state.devices)
    }

    /**
     * Maps each tone to a colour resource; the `when` covers all four tones, so adding a tone
     * breaks compilation here.
     */
    private fun toneColor(tone: Tone): Int = when (tone) {
        Tone.OK -> R.color.state_active
        Tone.INFO -> R.color.md_primary
        Tone.WARNING -> R.color.state_warn
        Tone.ERROR -> R.color.strata_accent_danger
    }

    /**
     * Rebuilt from scratch on every dashboard update. The section title is hidden when there are
     * no rows.
     */
    private fun renderCategories(root: View, rows: List<CategoryRow>) {
        val container = root.findViewById<LinearLayout>(R.id.dashCategories)
        container.removeAllViews()
        root.findViewById<View>(R.id.dashCategoriesTitle).visibility =
            if (rows.isEmpty()) View.GONE else View.VISIBLE
        for (row in rows) {
            val view = layoutInflater.inflate(R.layout.item_backup_row, container, false)
            view.findViewById<TextView>(R.id.title).text = row.label
            // Each subtitle is the size line, then the last success time and any error when
            // present, joined with " · ".
            val detail = buildList {
                add(getString(R.string.dash_category_size, row.files, Format.size(row.bytes)))
                row.lastSuccessAt?.let {
                    add(UiText(R.string.dash_last_success, listOf(RelTime(it))).resolve(requireContext()))
                }
                row.error?.let { add(getString(R.string.dash_category_error, it)) }
            }.joinToString(" · ")
            view.findViewById<TextView>(R.id.subtitle).text = detail
            container.addView(view)
        }
    }

    /**
     * Hides the whole card when the quota is null; nothing below runs in that case.
     */
    private fun renderQuota(root: View, quota: QuotaCard?) {
        val card = root.findViewById<View>(R.id.dashQuota)
        card.visibility = if (quota == null) View.GONE else View.VISIBLE
        if (quota == null) return
        val ctx = requireContext()

        root.findViewById<TextView>(R.id.dashQuotaText).apply {
            text = quota.text.resolve(ctx)
            // An OK tone uses the normal text colour; any other tone takes its tone colour.
            setTextColor(ContextCompat.getColor(ctx, if (quota.tone == Tone.OK) R.color.md_on_surface else toneColor(quota.tone)))
        }

        // Each segment keeps its own category colour, labelled below — the bar must not carry the
        // whole distinction on colour alone.
        val bar = root.findViewById<LinearLayout>(R.id.dashQuotaBar)
        bar.removeAllViews()
        // With weightSum 1 and zero widths, each segment's width is its fraction of the bar.
        // Fractions 0.5 and 0.25 fill 75% of the bar and leave the rest empty.
        bar.weightSum = 1f
        // A key missing from this map falls back to `md_primary`, just as `segmentLabel` falls
        // back to the drive label.
        val palette = mapOf(
            "drive" to R.color.md_primary,
            "device_backups" to R.color.md_tertiary,
            "versions" to R.color.md_secondary,
            "trash" to R.color.state_warn,
        )
        for (segment in quota.segments) {
            val view = View(ctx).apply {
                setBackgroundColor(ContextCompat.getColor(ctx, palette[segment.key] ?: R.color.md_primary))
            }
            bar.addView(view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, segment.fraction))
        }
        // The legend lists each segment's label and size in the same order as the bar segments.
        root.findViewById<TextView>(R.id.dashQuotaLegend).text = quota.segments.joinToString(" · ") { segment ->
            val label = getString(segmentLabel(segment.key))
            "$label ${Format.size(segment.bytes)}"
        }

        // The cleanup button also gets its click listener in `onViewCreated`; only its visibility
        // changes here.
        root.findViewById<View>(R.id.dashEmptyTrash).visibility =
            if (quota.offerCleanup) View.VISIBLE else View.GONE
        // The click re-reads `upgradeUrl`, so a hidden button has no effect even when clicked.
        root.findViewById<View>(R.id.dashUpgrade).apply {
            visibility = if (quota.upgradeUrl != null) View.VISIBLE else View.GONE
            setOnClickListener { quota.upgradeUrl?.let(::openUrl) }
        }
    }

    /**
     * Maps a segment key to its label; unknown keys reuse the drive label.
     */
    @StringRes
    private fun segmentLabel(key: String): Int = when (key) {
        "drive" -> R.string.dash_segment_drive
        "versions" -> R.string.dash_segment_versions
        "trash" -> R.string.dash_segment_trash
        "device_backups" -> R.string.dash_segment_backups
        else -> R.string.dash_segment_drive
    }

    /**
     * Each device row gets a "more" button that opens rename and delete actions.
     */
    private fun renderDevices(root: View, devices: List<DeviceRow>) {
        val container = root.findViewById<LinearLayout>(R.id.dashDevices)
        container.removeAllViews()
        root.findViewById<View>(R.id.dashDevicesTitle).visibility =
            if (devices.isEmpty()) View.GONE else View.VISIBLE
        for (row in devices) {
            val view = layoutInflater.inflate(R.layout.item_backup_row, container, false)
            // The current phone's name is wrapped in a "this device" string.
            view.findViewById<TextView>(R.id.title).text =
                if (row.thisPhone) getString(R.string.backup_this_device, row.name) else row.name
            val detail = buildList {
                // `add` returns true, so the `let` is never null when a time exists; the elvis
                // fires only when `lastSuccessAt` is null and then shows "never".
                row.lastSuccessAt?.let {
                    add(UiText(R.string.dash_last_success, listOf(RelTime(it))).resolve(requireContext()))
                } ?: add(getString(R.string.backup_never))
                row.bytes?.let { add(Format.size(it)) }
                // A zero snapshot count is left out rather than shown as "0".
                if (row.snapshotCount > 0) {
                    add(resources.getQuantityString(R.plurals.backup_snapshot_count, row.snapshotCount, row.snapshotCount))
                }
            }.joinToString(" · ")
            view.findViewById<TextView>(R.id.subtitle).text = detail
            // The shared row layout's action button is switched on here for device rows.
            val action = view.findViewById<MaterialButton>(R.id.action)
            action.visibility = View.VISIBLE
            action.setText(R.string.action_more)
            action.setOnClickListener { showDeviceMenu(it, row) }
            container.addView(view)
        }
    }

    /**
     * Item ids 1 and 2 are matched in the click listener below, and the order values keep rename
     * above delete.
     */
    private fun showDeviceMenu(anchor: View, device: DeviceRow) {
        val popup = android.widget.PopupMenu(requireContext(), anchor)
        popup.menu.add(0, 1, 0, R.string.dash_device_rename)
        popup.menu.add(0, 2, 1, R.string.dash_device_delete)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> promptRename(device)
                2 -> confirmDeleteBackup(device)
            }
            true
        }
        popup.show()
    }

    /**
     * The field starts with the current name; a trimmed result that is empty or unchanged sends
     * nothing.
     */
    private fun promptRename(device: DeviceRow) {
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        view.findViewById<TextInputLayout>(R.id.inputLayout).hint = getString(R.string.rename_hint)
        val input = view.findViewById<TextInputEditText>(R.id.input)
        input.setText(device.name)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dash_device_rename)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // Ignore an empty or unchanged name.
                if (name.isNotEmpty() && name != device.name) vm.renameDevice(device.deviceId, name)
            }
            .show()
    }

    /**
     * Type-to-confirm with the device name before its backup is deleted.
     */
    private fun confirmDeleteBackup(device: DeviceRow) {
        // The device name serves as the hint, so the user can see what to type.
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        val layout = view.findViewById<TextInputLayout>(R.id.inputLayout)
        val input = view.findViewById<TextInputEditText>(R.id.input)
        layout.hint = device.name
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.dash_device_delete_title, device.name))
            .setMessage(getString(R.string.dash_device_delete_body, device.name))
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.dash_device_delete, null)
            .create()
        // The dialog's buttons exist only once it is shown, so disabling and rewiring must happen
        // in this listener.
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Delete starts disabled and stays so until the field holds exactly the device name.
            positive.isEnabled = false
            // The comparison is exact and case-sensitive with no trimming, so a trailing space or
            // different capitals keep the button disabled.
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Only the exact device name arms the delete button.
                    positive.isEnabled = s?.toString() == device.name
                }
            })
            // Replacing the click listener removes the automatic dismissal, so the handler closes
            // the dialog itself before deleting.
            positive.setOnClickListener {
                dialog.dismiss()
                vm.deleteDeviceBackup(device.deviceId, device.name)
            }
        }
        dialog.show()
    }

    /**
     * Skipped once state is saved, because committing a transaction after `onSaveInstanceState`
     * throws IllegalStateException.
     */
    private fun open(fragment: Fragment, tag: String) {
        if (parentFragmentManager.isStateSaved) return
        // Added on top of this fragment in its own container (`id`) rather than replacing it, and
        // pushed on the back stack under the same tag.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out,
            )
            .add(id, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Failures to take the grant are swallowed; the flow continues without a persisted permission.
     */
    private fun persist(uri: Uri) {
        runCatching {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }

    /**
     * A "saf" destination with a volume UUID reads as external storage, and without one as a
     * folder. Any kind other than "saf" or "webdav" gets the Strata label.
     */
    private fun kindLabel(config: DestinationConfig): String = getString(
        when (config.kind) {
            "saf" -> if (config.volumeUuid != null) R.string.backup_kind_external else R.string.backup_kind_folder
            "webdav" -> R.string.backup_kind_webdav
            else -> R.string.backup_kind_strata
        },
    )

    /** Describes the schedule and the conditions it runs under. */
    private fun scheduleLabel(config: DestinationConfig): String {
        // A destination with scheduling off shows only the manual label, without its conditions.
        if (!config.scheduleEnabled) return getString(R.string.backup_schedule_manual)
        // Hours map to three labels: 6 gives the 12-hour label, 24 gives daily, 48 gives weekly,
        // and a negative value falls through to weekly.
        val label = when (config.intervalHours) {
            in 0..12 -> getString(R.string.backup_every_12h)
            in 13..24 -> getString(R.string.backup_every_day)
            else -> getString(R.string.backup_every_week)
        }
        // Unset conditions drop out through `listOfNotNull`, so the label is followed by zero, one
        // or two conditions.
        val conditions = listOfNotNull(
            if (config.wifiOnly) getString(R.string.backup_wifi_only) else null,
            if (config.chargingOnly) getString(R.string.backup_while_charging) else null,
        )
        // The interval label always comes first, followed by any conditions, separated by ", ".
        return (listOf(label) + conditions).joinToString(", ")
    }

    /**
     * Any format string other than the three listed gets the Strata format label.
     */
    internal fun formatLabel(format: String): String = getString(
        when (format) {
            "zip" -> R.string.backup_format_zip
            "tar.gz" -> R.string.backup_format_tar_gz
            "mirror" -> R.string.backup_format_mirror
            else -> R.string.backup_format_strata
        },
    )

    /**
     * Asks for a format when the active profile permits more than one. A single allowed format is
     * chosen silently: a picker with one row is friction carrying no information.
     */
    private fun chooseFormat(current: String, onChosen: (String) -> Unit) {
        // Reads the formats the active profile allows; the dialog offers exactly these, in this
        // order.
        val allowed = com.jalnevia.strata.data.ClientPolicy.formats(vm.clientConfig())
        // With exactly one allowed format, the callback runs at once and no dialog appears.
        if (allowed.size == 1) {
            onChosen(allowed[0])
            return
        }
        // A current format missing from the allowed list gives -1, which is raised to 0, so the
        // first row is preselected.
        var selection = allowed.indexOf(current).coerceAtLeast(0)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_format_title)
            .setSingleChoiceItems(
                allowed.map { formatLabel(it) }.toTypedArray(),
                selection,
            ) { _, which -> selection = which }
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save) { _, _ -> onChosen(allowed[selection]) }
            .create()
        // The note goes under the list of formats.
        dialog.setOnShowListener {
            // The footer can only be attached once the list exists, which is why this runs on
            // show; a null list leaves the note out.
            dialog.listView?.let { list ->
                val note = android.widget.TextView(requireContext()).apply {
                    setText(R.string.backup_format_note)
                    setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
                    setPadding(dp(24), dp(8), dp(24), dp(8))
                }
                // Passing false makes the note non-selectable, so taps on it never change the
                // selection.
                list.addFooterView(note, null, false)
            }
        }
        dialog.show()
    }

    /**
     * Preselects the destination's effective format; the callback receives the config and this
     * fragment.
     */
    private fun changeFormat(config: DestinationConfig) =
        chooseFormat(config.effectiveFormat, ChangeFormatCallback(config, this))

    /**
     * The fixed-path Protect cards, one per installed WhatsApp-family package. Hidden entirely
     * where the profile does not offer WhatsApp.
     */
    private fun renderWhatsApp(rows: List<DestinationRow>) {
        // With no view there is nothing to draw. Old cards are removed before the policy check, so
        // they vanish once the profile stops offering WhatsApp.
        val container = view?.findViewById<LinearLayout>(R.id.whatsappCards) ?: return
        container.removeAllViews()

        if (!com.jalnevia.strata.data.ClientPolicy.surfaces(vm.clientConfig()).whatsapp) return

        val context = requireContext()
        // Builds one card per installed WhatsApp-family package.
        for (variant in WhatsAppPreset.installed(context)) {
            // The destinations that already carry this variant, by name.
            val covered = rows
                .filter { row ->
                    row.config.folders.any { it.set == variant.set }
                }
                .map { it.config.label }

            // Built in code with the filled Material card style, since the number of cards varies.
            val card = com.google.android.material.card.MaterialCardView(
                context, null,
                com.google.android.material.R.attr.materialCardViewFilledStyle,
            )
            val inner = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(8))
            }

            inner.addView(TextView(context).apply {
                text = getString(R.string.whatsapp_card_title, variant.label)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
            })
            inner.addView(TextView(context).apply {
                setText(R.string.whatsapp_card_body)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                setPadding(0, dp(4), 0, dp(4))
            })
            // State before action: a protected variant reads as such, with its owners named.
            if (covered.isNotEmpty()) {
                inner.addView(TextView(context).apply {
                    text = getString(R.string.whatsapp_card_protected, covered.joinToString(", "))
                    setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_LabelLarge)
                })
            }
            // Restore is explained in a dialog rather than left out.
            val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            // The add button passes the rows from this render, so a destination added later
            // appears only after the next render.
            actions.addView(MaterialButton(context, null, androidx.appcompat.R.attr.borderlessButtonStyle).apply {
                text = getString(R.string.whatsapp_card_add, variant.label)
                setOnClickListener { protectWhatsApp(variant, rows) }
            })
            // Restore shows an explanation dialog only; it starts no action.
            actions.addView(MaterialButton(context, null, androidx.appcompat.R.attr.borderlessButtonStyle).apply {
                setText(R.string.whatsapp_card_restore_title)
                setOnClickListener {
                    MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.whatsapp_card_restore_title)
                        .setMessage(getString(R.string.whatsapp_card_restore, variant.label))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            })
            inner.addView(actions)
            card.addView(inner)
            // Each card gets a top margin of 12dp.
            container.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) })
        }
    }

    /** Chooses the destination the variant lands in, then opens the picker at the exact path. */
    private fun protectWhatsApp(variant: WhatsAppPreset.Variant, rows: List<DestinationRow>) {
        // The destination count decides the path: none shows a snackbar, one is used directly, and
        // several open a chooser.
        val destinations = rows.map { it.config }
        fun launch(destination: DestinationConfig) {
            // Must be set before the picker launches, because `whatsappTree` reads it when the
            // result arrives.
            pendingWhatsApp = destination.id to variant
            // Name the folder and package so the user can pick the right one.
            BackupUi.snack(this, getString(R.string.whatsapp_pick_hint, variant.label, variant.packageName))
            // The picker opens at the variant's expected location, but the user can still choose
            // any folder.
            whatsappTree.launch(Uri.parse(WhatsAppPreset.initialUri(variant)))
        }
        when (destinations.size) {
            0 -> BackupUi.snack(this, getString(R.string.backup_no_destinations))
            1 -> launch(destinations[0])
            else -> MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.whatsapp_pick_destination)
                .setItems(Array(destinations.size) { destinations[it].label }) { _, which ->
                    launch(destinations[which])
                }
                .show()
        }
    }

    /** Last destinations seen, so the restore hint refreshes only when they change. */
    private var hintedDestinations: List<DestinationConfig>? = null

    /**
     * Refreshes the restore hint in the background when this screen's destinations change.
     */
    private fun refreshRestoreHint(rows: List<DestinationRow>) {
        // Compared with `==` against the previous list, so an identical list starts no work.
        val configs = rows.map { it.config }
        if (configs == hintedDestinations) return
        // Skip the very first render: nothing has changed yet.
        val first = hintedDestinations == null
        // Recorded before the first-call check, so the second render compares against the first.
        hintedDestinations = configs
        if (first) return
        val app = requireContext().applicationContext
        // Runs on the IO dispatcher in the view's lifecycle scope, so the work is cancelled if the
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Uses the application context, which stays valid after the fragment detaches.
            refreshRestoreHint(app)
        }
    }

    /**
     * Runs on every rows emission: restore hint, WhatsApp cards, then a full rebuild of the
     * destination list.
     */
    private fun render(rows: List<DestinationRow>) {
        refreshRestoreHint(rows)
        renderWhatsApp(rows)
        destinations.removeAllViews()
        noDestinations.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // The setup entry hides as soon as any Strata destination exists.
        view?.findViewById<View>(R.id.setupPhone)?.visibility =
            if (rows.any { it.config.isStrata }) View.GONE else View.VISIBLE
        for (row in rows) {
            val config = row.config
            val item = layoutInflater.inflate(R.layout.item_backup_destination, destinations, false)
            // The tag holds the destination id; `renderRunning` compares it with the running
            // work's destination.
            item.tag = config.id
            item.findViewById<ImageView>(R.id.icon).setImageResource(
                when {
                    config.isStrata -> R.drawable.ic_cloud
                    config.kind == "webdav" -> R.drawable.ic_link
                    else -> R.drawable.ic_storage
                },
            )
            item.findViewById<TextView>(R.id.title).text = config.label

            // An empty set list is replaced below with the "no sets" string.
            val sets = config.enabledSets().joinToString(", ") { SetLabel.render(requireContext(), it) }
            // What the file is, where a reader finds it — before how it is locked.
            val lock = when {
                // Common formats are labelled as unencrypted. `substringBefore` cuts any " ("
                // suffix, so "X (Y)" becomes "X", while a label without that suffix stays whole.
                config.isCommonFormat ->
                    " · ${formatLabel(config.effectiveFormat).substringBefore(" (")}, ${getString(R.string.backup_unencrypted)}"
                config.encrypted -> " · ${getString(R.string.backup_encrypted)}"
                else -> ""
            }
            // Kind, lock, sets and schedule are joined into one line with " · ".
            item.findViewById<TextView>(R.id.kind).text =
                kindLabel(config) + lock + " · " + (sets.ifEmpty { getString(R.string.backup_no_sets) }) +
                    " · " + scheduleLabel(config)

            val last = row.last
            // With no run on record the status reads "never". Otherwise it shows the summary line,
            // the counts, and the first error only when the status is not "complete", each on its
            // own line.
            item.findViewById<TextView>(R.id.status).text = if (last == null) {
                getString(R.string.backup_never)
            } else {
                listOfNotNull(
                    BackupStatusSurfaces.summary(requireContext(), last),
                    getString(R.string.backup_result_summary, last.files, Format.size(last.uploadedBytes)),
                    // Say why on the card itself when the run did not complete.
                    last.firstError?.takeIf { last.status != "complete" },
                ).joinToString("\n")
            }

            // A copy count only when there is one to show.
            val copies = row.copies
            // Each item is freshly inflated, so the indicator keeps its layout default unless a
            // positive count switches it on.
            val indicator = item.findViewById<TextView>(R.id.copies)
            if (copies != null && copies > 0) {
                indicator.visibility = View.VISIBLE
                indicator.text = resources.getQuantityString(R.plurals.backup_protected_copies, copies, copies)
            }
            // Each row runs, opens settings for, or opens the overflow menu for its own config
            // only.
            item.findViewById<View>(R.id.runNow).setOnClickListener { backUpNow(config) }
            item.findViewById<View>(R.id.settings).setOnClickListener {
                // Shown in the child manager so its save result reaches the listener set in
                // `onViewCreated`.
                DestinationSettingsSheet.show(childFragmentManager, config.id)
            }
            item.findViewById<View>(R.id.more).setOnClickListener { showMore(it, config) }
            destinations.addView(item)
        }
        // A rebuild mid-run must not strand a spinner wherever render last guessed it.
        renderRunning(vm.runningFrom(vm.work.value))
    }

    /**
     * Paints progress onto rows already built; with no running work, every row's bar is hidden.
     */
    private fun renderRunning(running: RunningBackup?) {
        val shown = destinations.getChildCount()
        for (index in 0 until shown) {
            val item = destinations.getChildAt(index)
            // A run for one destination paints only its own row; a run without an id paints them all.
            val bar = item.findViewById<LinearProgressIndicator>(R.id.runProgress)
            // A run with a null destination id marks every row as active.
            val active = running != null && (running.destinationId == null || running.destinationId == item.tag)
            bar.visibility = if (active) View.VISIBLE else View.GONE
            // The repeated null check lets Kotlin smart-cast `running` below.
            if (!active || running == null) continue
            // Determinate from the byte counts while backing up; indeterminate otherwise.
            if (running.bytesTotal > 0 && running.phase == "BACKING_UP") {
                // The percentage multiplies before dividing: 750 of 1000 bytes gives 75000 / 1000
                // = 75, whereas dividing first would give 0.
                bar.isIndeterminate = false
                // Integer division rounds down.
                bar.setProgressCompat((running.bytesDone * 100 / running.bytesTotal).toInt(), true)
            } else {
                // Phases other than backing up, or an unknown total, show an indeterminate bar.
                bar.isIndeterminate = true
            }
            // Replaces the row's last-run status with live counts; the next `render` restores the
            // normal status text.
            item.findViewById<TextView>(R.id.status).text = getString(
                R.string.backup_progress_files,
                running.filesDone,
                running.filesTotal,
                Format.size(running.uploaded),
            )
        }
    }

    /** Caches the folded history and paints it; expanding/collapsing only re-paints this cache. */
    private fun renderHistory(records: List<RunRecord>) {
        // Folded once per emission; the expand toggle redraws from this cache without folding
        // again.
        historyItems = BackupHistoryRows.fold(records)
        drawHistory()
    }

    /**
     * Clears and refills the list; with no items it shows a single placeholder line.
     */
    private fun drawHistory() {
        historyList.removeAllViews()
        val ctx = requireContext()
        if (historyItems.isEmpty()) {
            historyList.addView(
                TextView(ctx).apply {
                    setText(R.string.backup_history_empty)
                    setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                },
            )
            return
        }
        // `BackupHistoryRows.visible` picks the rows for the current expanded state.
        for (item in BackupHistoryRows.visible(historyItems, historyExpanded)) {
            val view = layoutInflater.inflate(R.layout.item_backup_row, historyList, false)
            val status = getString(BackupStatusSurfaces.statusLabel(item.status))
            // A folded row's title includes its attempt count; a single run shows only status and
            // destination.
            view.findViewById<TextView>(R.id.title).text =
                if (item.folded) {
                    val attempts = resources.getQuantityString(R.plurals.hs_history_attempts, item.attempts, item.attempts)
                    getString(R.string.hs_history_title_attempts, status, item.destinationLabel, attempts)
                } else {
                    "$status · ${item.destinationLabel}"
                }
            // A folded row shows the latest attempt's time and when the attempts began.
            val started = android.text.format.DateUtils.formatDateTime(
                ctx,
                item.startedAt,
                android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_TIME or
                    android.text.format.DateUtils.FORMAT_ABBREV_MONTH,
            )
            // Only folded rows show when the first attempt started.
            val since = if (item.folded) {
                getString(
                    R.string.hs_history_since,
                    android.text.format.DateUtils.formatDateTime(
                        ctx,
                        item.firstStartedAt,
                        android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_TIME or
                            android.text.format.DateUtils.FORMAT_ABBREV_MONTH,
                    ),
                )
            } else {
                null
            }
            // Null parts drop out, so a row without a since time or error shows fewer segments.
            view.findViewById<TextView>(R.id.subtitle).text = listOfNotNull(
                started,
                since,
                BackupHistoryRows.detail(item).resolve(ctx),
                item.error,
            ).joinToString(" · ")
            historyList.addView(view)
        }

        // The toggle goes last, after the rows it reveals or hides.
        val hidden = BackupHistoryRows.hidden(historyItems, historyExpanded)
        // `&&` binds tighter than `||`, so the toggle shows when rows are hidden, or when the list
        // is expanded and holds more than five items, letting the user collapse it again.
        if (hidden > 0 || historyExpanded && historyItems.size > 5) {
            val more = layoutInflater.inflate(R.layout.hs_item_show_all, historyList, false) as MaterialButton
            // While rows are hidden the button offers to show them with their count; otherwise it
            // offers to show fewer.
            more.text = if (hidden > 0) {
                getString(R.string.hs_history_show_all, hidden)
            } else {
                getString(R.string.hs_history_show_fewer)
            }
            more.setOnClickListener {
                // Flips the flag and redraws from the cache; the flag resets when the fragment is
                // recreated.
                historyExpanded = !historyExpanded
                drawHistory()
            }
            historyList.addView(more)
        }
    }

    /**
     * On API 33 and later the notification permission is requested on each tap, and the run starts
     * without waiting for the answer.
     */
    private fun backUpNow(config: DestinationConfig?) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        vm.runNow(config)
    }

    /**
     * Says why a Back up now did not start, and offers the one thing that would let it.
     */
    private fun showRunReport(report: RunNowReport) {
        // No view means no snackbar.
        val root = view ?: return
        val snack = Snackbar.make(root, report.text.resolve(requireContext()), Snackbar.LENGTH_LONG)
        // The Wi-Fi action takes priority, so a report both waiting for Wi-Fi and not set up
        // offers only mobile data.
        if (report.waitingForWifi.isNotEmpty()) {
            // This tap is the consent to run the waiting destinations over mobile data.
            snack.setAction(R.string.dash_use_mobile_data) {
                // Ids whose config no longer exists are skipped; the `true` argument carries the
                // user's consent to use mobile data.
                report.waitingForWifi.forEach { id -> vm.destination(id)?.let { vm.runNow(it, true) } }
            }
        } else if (report.notSetUp) {
            snack.setAction(R.string.dash_setup_action) { openSetup() }
        }
        snack.show()
    }

    /**
     * Opens setup on top of this screen through `open`.
     */
    private fun openSetup() {
        open(BackupSetupFragment(), "backup_setup")
    }

    /**
     * The result is ignored; callers go ahead whether or not the permission was granted.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* the result is not used */ }

    /**
     * Refreshes after any outcome, granted or not, so the rows reflect the current permission
     * state.
     */
    private val photosPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { vm.refresh() }

    /** Offers the destination kinds the active profile allows. */
    private fun chooseDestinationKind() {
        // Reads the profile once; each option below is added only when the profile allows it.
        val client = vm.clientConfig()

        // Each option is offered only when the profile allows its handler.
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (com.jalnevia.strata.data.ClientPolicy.destinationAllowed(client, "strata")) {
            // Sign-in is checked when the option is tapped, not when the list is built.
            options += getString(R.string.backup_add_strata) to {
                // Adding Strata needs a signed-in account.
                if (vm.isSignedIn) vm.addStrata(getString(R.string.backup_kind_strata))
                else BackupUi.snack(this, getString(R.string.backup_sign_in_first))
            }
        }
        // One row covers every folder kind the profile allows: the picker cannot tell them apart.
        if (listOf("folder", "external", "cloud_folder").any {
                com.jalnevia.strata.data.ClientPolicy.destinationAllowed(client, it)
            }
        ) {
            // Opens the picker with no starting location; the result goes through
            // `destinationTree`.
            options += getString(R.string.backup_add_folder) to { destinationTree.launch(null) }
        }
        if (com.jalnevia.strata.data.ClientPolicy.destinationAllowed(client, "webdav")) {
            options += getString(R.string.backup_add_webdav) to {
                // WebDAV asks for the format first, preselecting "strata".
                chooseFormat("strata", ChooseDestinationFormatCallback(this))
            }
        }

        // An empty options list shows the not-allowed snackbar instead of an empty dialog.
        if (options.isEmpty()) {
            // Offering nothing is also a profile decision.
            BackupUi.snack(this, getString(R.string.backup_destination_not_allowed))
            return
        }

        // The tapped index selects the matching action in `options`.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_add_destination)
            .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
            .show()
    }

    /**
     * Converts dp to pixels, truncating the result: 8dp at density 1.33 is 10.64, which becomes
     * 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Whether a destination should be encrypted, and with what passphrase.
     */
    internal fun askEncryption(defaultOn: Boolean, onChosen: (String?) -> Unit) {
        // The padding is set on the inflated view because the dialog adds none around a custom
        // view.
        val view = layoutInflater.inflate(R.layout.dialog_passphrase, null).apply {
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        val encrypt = view.findViewById<MaterialSwitch>(R.id.encryptSwitch)
        val field = view.findViewById<TextInputLayout>(R.id.passphraseLayout)
        val input = view.findViewById<TextInputEditText>(R.id.passphraseInput)
        // The passphrase field follows the switch, both at start and on every toggle.
        encrypt.isChecked = defaultOn
        field.visibility = if (defaultOn) View.VISIBLE else View.GONE
        encrypt.setOnCheckedChangeListener { _, checked -> field.visibility = if (checked) View.VISIBLE else View.GONE }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_encryption_title)
            .setMessage(R.string.backup_encryption_body)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null)
            .create()
        dialog.setOnShowListener {
            // A custom click listener keeps the dialog open when the passphrase is too short.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The length check runs only while encryption is on; turning it off passes null,
                // whatever was typed.
                val passphrase = input.text?.toString().orEmpty()
                // Passphrases shorter than eight characters are refused.
                if (encrypt.isChecked && passphrase.length < 8) {
                    field.error = getString(R.string.backup_passphrase_short)
                    return@setOnClickListener
                }
                dialog.dismiss()
                onChosen(if (encrypt.isChecked) passphrase else null)
            }
        }
        dialog.show()
    }

    /**
     * URL, credentials, and — for the Strata format only — an encryption choice.
     */
    internal fun askWebDav(format: String) {
        // The dialog collects URL, credentials and, for the Strata format, an optional passphrase.
        val view = layoutInflater.inflate(R.layout.dialog_webdav, null)
        val url = view.findViewById<TextInputEditText>(R.id.urlInput)
        val urlLayout = view.findViewById<TextInputLayout>(R.id.urlLayout)
        val username = view.findViewById<TextInputEditText>(R.id.userInput)
        val password = view.findViewById<TextInputEditText>(R.id.passwordInput)
        val encrypt = view.findViewById<MaterialSwitch>(R.id.encryptSwitch)
        val passphraseLayout = view.findViewById<TextInputLayout>(R.id.passphraseLayout)
        val passphrase = view.findViewById<TextInputEditText>(R.id.passphraseInput)

        // No encryption switch on a common format.
        val openingFormat = format != "strata"
        // For any format other than "strata", the switch starts off and hidden, so `takeIf` below
        // always yields a null passphrase.
        encrypt.isChecked = !openingFormat
        encrypt.visibility = if (openingFormat) View.GONE else View.VISIBLE
        passphraseLayout.visibility = if (openingFormat) View.GONE else View.VISIBLE
        encrypt.setOnCheckedChangeListener { _, checked ->
            passphraseLayout.visibility = if (checked) View.VISIBLE else View.GONE
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_add_webdav)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val address = url.text?.toString()?.trim().orEmpty()
                // Only HTTPS addresses are accepted.
                if (!address.startsWith("https://")) {
                    urlLayout.error = getString(R.string.backup_webdav_https)
                    return@setOnClickListener
                }
                // Read even when encryption is off; `takeIf` discards it in that case.
                val frame = passphrase.text?.toString().orEmpty()
                // The eight-character minimum applies only to the Strata format with encryption
                // on.
                if (!openingFormat && encrypt.isChecked && frame.length < 8) {
                    passphraseLayout.error = getString(R.string.backup_passphrase_short)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // Empty username or password fields are sent as empty strings.
                vm.addWebDav(
                    url = address,
                    username = username.text?.toString().orEmpty(),
                    password = password.text?.toString().orEmpty(),
                    passphrase = frame.takeIf { encrypt.isChecked },
                    format = format,
                    onAdded = WebDavAddedCallback(this@BackupFragment),
                )
            }
        }
        dialog.show()
    }

    /**
     * The order values set the menu positions: restore, verify, unlock, change format, then remove
     * last. A common-format folder destination shows only restore, change format and remove.
     */
    private fun showMore(anchor: View, config: DestinationConfig) {
        val ctx = requireContext()
        val popup = android.widget.PopupMenu(ctx, anchor)
        popup.menu.add(0, 1, 0, R.string.backup_restore)
        // Common formats have nothing to verify and no passphrase to ask for.
        if (!config.isStrata && !config.isCommonFormat) popup.menu.add(0, 2, 1, R.string.backup_verify)
        // Unlock appears only for encrypted destinations not stored in a common format.
        if (config.encrypted && !config.isCommonFormat) popup.menu.add(0, 3, 2, R.string.backup_unlock)
        // Strata destinations never offer a format change.
        if (!config.isStrata) popup.menu.add(0, 5, 3, R.string.backup_format_change)
        popup.menu.add(0, 4, 4, R.string.backup_remove)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> open(RestoreFragment.newInstance(config.id), "restore")
                2 -> vm.verify(config)
                3 -> askPassphrase(config)
                // Removal asks for confirmation, naming the destination.
                4 -> MaterialAlertDialogBuilder(ctx)
                    .setTitle(R.string.backup_remove)
                    .setMessage(getString(R.string.backup_remove_body, config.label))
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.backup_remove) { _, _ -> vm.remove(config) }
                    .show()
                5 -> changeFormat(config)
            }
            true
        }
        popup.show()
    }

    /**
     * The password input type masks what is typed.
     */
    private fun askPassphrase(config: DestinationConfig) {
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        view.findViewById<TextInputLayout>(R.id.inputLayout).hint = getString(R.string.backup_passphrase)
        val input = view.findViewById<TextInputEditText>(R.id.input)
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        // An empty field is passed as an empty string to `unlock`.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_unlock)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.backup_unlock) { _, _ ->
                vm.unlock(config, input.text?.toString().orEmpty(), PassphraseUnlockedCallback(this@BackupFragment))
            }
            .show()
    }

    /**
     * Uses the latest rows value; when none has arrived yet, it counts as no destinations.
     */
    private fun chooseRestoreSource() {
        val configs = vm.rows.value.orEmpty().map { it.config }
        if (configs.isEmpty()) {
            BackupUi.snack(this, getString(R.string.backup_no_destinations))
            return
        }
        // With a single destination, restore opens directly without a chooser.
        if (configs.size == 1) {
            open(RestoreFragment.newInstance(configs[0].id), "restore")
            return
        }
        // With more than one source, the user picks.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.backup_restore_from)
            .setItems(configs.map { it.label }.toTypedArray()) { _, which ->
                open(RestoreFragment.newInstance(configs[which].id), "restore")
            }
            .show()
    }

    /**
     * Explains battery optimisation and offers to open the matching system setting.
     */
    private fun showBatteryGuidance() {
        // With no activity, nothing happens and the store is not marked.
        val ctx = activity ?: return
        // Marked as offered before the dialog opens, even if the user dismisses it.
        com.jalnevia.strata.backup.BackupConfigStore(ctx).markBatteryGuidanceOffered()
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.backup_battery_title)
            .setMessage(com.jalnevia.strata.backup.BatteryGuidance.explanation(ctx))
            .setNegativeButton(R.string.action_later, null)
            .setPositiveButton(R.string.backup_battery_open) { _, _ ->
                // No settings screen could be opened.
                if (!com.jalnevia.strata.backup.BatteryGuidance.open(ctx)) {
                    // Shown when `BatteryGuidance.open` returns false.
                    BackupUi.snack(this, getString(R.string.backup_battery_none))
                }
            }
            .show()
    }

    companion object {
        private const val ARG_FIX = "fix"

        /**
         * When `fix` is null the argument is left out, so `onViewCreated` finds no fix to apply.
         */
        fun newInstance(fix: String? = null) = BackupFragment().apply {
            arguments = Bundle().apply { if (fix != null) putString(ARG_FIX, fix) }
        }
    }
}
