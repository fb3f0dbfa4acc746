package com.jalnevia.strata.ui.backup

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupLauncher
import com.jalnevia.strata.backup.BackupScheduler
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.BackupStatusSurfaces
import com.jalnevia.strata.backup.BatteryGuidance
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.nativebridge.DenialCause
import com.jalnevia.strata.nativebridge.PermissionAsks
import com.jalnevia.strata.nativebridge.RestrictedSettings
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backup setup in plain terms — one switch turns backing up on, and the
 * backed-up sets, the schedule and the new-photos toggle come from
 * [SetupPlan], reading the client defaults. What it records is a regular
 * DestinationConfig; the switch is just a Strata destination with
 * scheduling on.
 *
 * Turning the switch off disables the Strata destination's schedule and
 * new-photo backup and leaves the destination in place.
 */
class BackupSetupFragment : Fragment() {

    private val vm: BackupViewModel by activityViewModels()
    private lateinit var switchView: MaterialSwitch
    private lateinit var status: TextView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var optMessages: MaterialCheckBox
    private lateinit var optCalls: MaterialCheckBox

    /** Whether READ_SMS had been asked for before the current request —
     *  feeds SetupPlan.smsDenial. */
    private var smsAskedBefore = false

    /** Permission steps still to ask, in order — one system prompt at a
     *  time. */
    private val pendingSteps = ArrayDeque<PermissionStep>()
    /**
     * Permissions granted during this setup run, whether from a prompt or already held. Cleared on
     * each turnOn and read by applyGrants in finish.
     */
    private val granted = HashSet<String>()

    /** The config assembled when the flow starts; persisted at the end,
     *  with the sets dropped whose permission was denied. */
    private var planned: DestinationConfig? = null

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment is created. Each result feeds the next step, so the prompts form one chain.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            granted += results.filterValues { it }.keys
            // A READ_SMS denial may come from a restricted setting rather
            // than from the user; SetupPlan tells the two apart.
            val smsCause =
                if (isAdded) {
                    // shouldShowRequestPermissionRationale and requireContext need an attached
                    // fragment, hence the isAdded guard; when detached the cause is null and
                    // nextStep returns at once.
                    SetupPlan.smsDenial(
                        sdkInt = Build.VERSION.SDK_INT,
                        results = results,
                        showRationale =
                            shouldShowRequestPermissionRationale(
                                android.Manifest.permission.READ_SMS,
                            ),
                        askedBefore = smsAskedBefore,
                        source = RestrictedSettings.installSource(requireContext()),
                    )
                } else {
                    null
                }
            if (smsCause == DenialCause.RESTRICTED_SETTING) {
                // The chain continues only from the explainer's callback, so no further prompt
                // appears over it.
                RestrictedSettings.showExplainer(requireActivity()) { nextStep() }
            } else {
                nextStep()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.dash_setup, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // Record that setup has been offered.
        FirstRunPrefs.markSetupOffered(requireContext())
        view.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }
        switchView = view.findViewById(R.id.setupSwitch)
        status = view.findViewById(R.id.setupStatus)
        progress = view.findViewById(R.id.progress)
        optMessages = view.findViewById(R.id.optMessages)
        optCalls = view.findViewById(R.id.optCalls)

        // The opt-ins show up only when SetupPlan offers them for this
        // device.
        val available = SetupPlan.optIns(facts())
        // These keys must match the set names SetupPlan.optIns returns.
        optMessages.visibility = if ("messages" in available) View.VISIBLE else View.GONE
        optCalls.visibility = if ("calls" in available) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.optInTitle).visibility =
            if (available.isNotEmpty()) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.optInNote).visibility =
            if (available.isNotEmpty()) View.VISIBLE else View.GONE

        // Make the opt-ins reflect what's already configured.
        val existing = strataDestination()
        // With no Strata destination, both boxes and the switch start off.
        optMessages.isChecked = existing?.sets?.contains("messages") == true
        optCalls.isChecked = existing?.sets?.contains("calls") == true
        switchView.isChecked = existing?.scheduleEnabled == true
        renderPlan()

        // The plan readout updates live as the opt-ins change.
        optMessages.setOnCheckedChangeListener { _, _ -> renderPlan() }
        optCalls.setOnCheckedChangeListener { _, _ -> renderPlan() }

        // Attached after the initial isChecked assignment so restoring saved state does not run
        // turnOn or turnOff.
        switchView.setOnCheckedChangeListener { _, on -> if (on) turnOn() else turnOff() }
    }

    /** The Strata destination, the one setup edits. */
    private fun strataDestination(): DestinationConfig? {
        val ctx = requireContext()
        // If more than one destination is marked Strata, only the first is edited.
        return BackupConfigStore(ctx).destinations().firstOrNull { it.isStrata }
    }

    private fun optedIn(): Set<String> =
        buildSet {
            // A checked box that is hidden does not count, so a set stored earlier but not offered
            // on this device is not re-planned.
            if (optMessages.isChecked && optMessages.visibility == View.VISIBLE) add("messages")
            if (optCalls.isChecked && optCalls.visibility == View.VISIBLE) add("calls")
        }

    /** What this device can do, for SetupPlan. */
    private fun facts(): SetupFacts {
        val ctx = requireContext()
        val pm = ctx.packageManager
        return SetupFacts(
            sdkInt = Build.VERSION.SDK_INT,
            hasTelephony = pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY),
            notificationsGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(
                        ctx,
                        android.Manifest.permission.POST_NOTIFICATIONS,
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED,
            batteryUnrestricted = BatteryGuidance.isUnrestricted(ctx),
        )
    }

    private fun renderPlan() {
        val config = ClientConfigStore.current(requireContext())
        val sets = SetupPlan.sets(config, optedIn())
        view?.findViewById<TextView>(R.id.setupSets)?.text =
            getString(R.string.dash_setup_sets, sets.joinToString(", ") { BackupSets.label(it) })
        val schedule =
            buildList {
                add(getString(R.string.dash_setup_daily, config.defaults.backupHour))
                if (config.defaults.wifiOnly) add(getString(R.string.backup_wifi_only))
                if (config.defaults.chargingOnly) add(getString(R.string.backup_while_charging))
                if (config.defaults.autoPhotos) add(getString(R.string.dash_setup_new_photos))
            }
        view?.findViewById<TextView>(R.id.setupSchedule)?.text = schedule.joinToString(" · ")
    }

    private fun say(text: String) {
        status.text = text
        status.visibility = View.VISIBLE
    }

    /** Assemble what the opt-ins imply, then ask the permissions they
     *  need one step at a time, then offer battery guidance if needed. */
    private fun turnOn() {
        val ctx = requireContext()
        val session = StrataRepository(ctx).currentSession()
        if (session == null) {
            // Unchecking fires the switch listener, so turnOff also runs; with no Strata
            // destination it returns without saving.
            switchView.isChecked = false
            say(getString(R.string.backup_sign_in_first))
            return
        }
        val config = ClientConfigStore.current(ctx)
        val existing = strataDestination()
        val assembled =
            SetupPlan.destination(
                config = config,
                optedIn = optedIn(),
                id = existing?.id ?: UUID.randomUUID().toString(),
                label = existing?.label ?: getString(R.string.backup_kind_strata),
                nowMs = existing?.createdAt ?: System.currentTimeMillis(),
            )
        // Re-running setup keeps the existing destination: its folder sets
        // and chosen media folders carry over.
        planned =
            if (existing == null) {
                assembled
            } else {
                // Non-folder sets come only from the new plan, so clearing an opt-in removes that
                // set. Folder sets and non-null mediaFolders are kept.
                existing.copy(
                    sets =
                        assembled.sets +
                            existing.sets.filter { BackupSets.isFolder(it) },
                    scheduleEnabled = true,
                    autoPhotos = assembled.autoPhotos,
                    mediaFolders = existing.mediaFolders ?: assembled.mediaFolders,
                )
            }
        // Reset both the queue and the grants so nothing from an earlier run leaks into this one.
        pendingSteps.clear()
        pendingSteps += SetupPlan.permissionSteps(planned!!.sets, facts())
        granted.clear()
        nextStep()
    }

    /** Ask the next step's permissions, or move on to the battery pass. */
    fun nextStep() {
        // Reached from permission and explainer callbacks that can arrive after the fragment is
        // detached.
        if (!isAdded) return
        val step = pendingSteps.removeFirstOrNull()
        if (step != null) {
            val ctx = requireContext()
            val needed =
                step.permissions.filterNot {
                    ContextCompat.checkSelfPermission(ctx, it) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                }
            // Ones already granted count as granted for this setup too.
            granted += step.permissions - needed.toSet()
            // Note whether READ_SMS was asked for before, so the result
            // handler can read the denial correctly.
            if (android.Manifest.permission.READ_SMS in needed) {
                // Recorded before the prompt is launched, so the result handler sees the state
                // from before this ask.
                smsAskedBefore =
                    PermissionAsks(ctx).beforeRequest(android.Manifest.permission.READ_SMS)
            }
            if (needed.isEmpty()) {
                // Nothing to ask for this step; the recursion is at most one level per remaining
                // step.
                nextStep()
            } else {
                // Only one request is in flight; its result handler calls nextStep again.
                permissions.launch(needed.toTypedArray())
            }
            return
        }
        // Permissions done — offer battery guidance before finishing.
        val facts = facts()
        if (SetupPlan.needsBatteryGuidance(facts)) {
            val ctx = requireActivity()
            // Marked as offered before the dialog shows, whichever button is chosen.
            BackupConfigStore(ctx).markBatteryGuidanceOffered()
            // Every way out of the dialog (later, open, cancel) ends in finish.
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.backup_battery_title)
                .setMessage(BatteryGuidance.explanation(ctx))
                .setNegativeButton(R.string.action_later) { _, _ -> finish() }
                .setPositiveButton(R.string.backup_battery_open) { _, _ ->
                    BatteryGuidance.open(ctx)
                    finish()
                }.setOnCancelListener { finish() }
                .show()
            return
        }
        finish()
    }

    /** Persist what was granted, wire the schedule and run the first
     *  backup now. */
    private fun finish() {
        // Clearing planned makes finish run once per turnOn; later calls return here.
        val engineered = planned ?: return
        planned = null
        // The application context is used because the IO work can outlive this fragment.
        val appCtx = requireContext().applicationContext
        // Sets whose permissions are missing from granted are dropped here.
        val final = SetupPlan.applyGrants(engineered, granted, Build.VERSION.SDK_INT)
        progress.visibility = View.VISIBLE
        // Tied to the view lifecycle: if the view is destroyed, the status message and refresh are
        // skipped.
        viewLifecycleOwner.lifecycleScope.launch {
            val report =
                withContext(Dispatchers.IO) {
                    // Saved first, because the scheduler and status surfaces take only the context
                    // and work from what the store holds.
                    BackupConfigStore(appCtx).save(final)
                    BackupScheduler.apply(appCtx)
                    BackupStatusSurfaces.refresh(appCtx)
                    // Report the outcome of the first run.
                    val labels = mapOf(final.id to final.label)
                    RunOutcomes.report(
                        BackupLauncher.runNowDetailed(appCtx, final.id),
                        labels,
                    )
                }
            // INVISIBLE rather than GONE keeps the layout from shifting.
            progress.visibility = View.INVISIBLE
            // For example, planned {photos, messages} with READ_SMS denied gives final {photos},
            // so dropped is {messages}.
            val dropped = engineered.sets - final.sets
            val context = appCtx
            val msg =
                buildString {
                    append(getString(R.string.dash_setup_done))
                    append('\n')
                    append(report.text.resolve(context))
                    if (dropped.isNotEmpty()) {
                        append('\n')
                        append(
                            getString(
                                R.string.dash_setup_dropped,
                                dropped.joinToString(", ") { BackupSets.label(it) },
                            ),
                        )
                    }
                }
            say(msg)
            vm.refresh()
        }
    }

    /** Turn scheduling and new-photo backup off for the Strata
     *  destination, if there is one. */
    private fun turnOff() {
        val appCtx = requireContext().applicationContext
        val disabled =
            strataDestination()?.copy(scheduleEnabled = false, autoPhotos = false) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                BackupConfigStore(appCtx).save(disabled)
                BackupScheduler.apply(appCtx)
                BackupStatusSurfaces.refresh(appCtx)
            }
            say(getString(R.string.dash_setup_off))
            vm.refresh()
        }
    }
}
