/*
 * Drives the phone-space card: it reflects saved SpaceSettings in a switch and a target-percent
 * toggle group, and saves edits back through SpaceSettingsStore. bind shows the card and writes
 * the controls under the binding flag, so the listeners ignore these programmatic changes. Each
 * user edit goes through changed, which saves, may offer the manage-media screen, enqueues
 * KeepSpaceFreeWorker and calls refresh. refresh reads storage and the FreedIndex total off the
 * main thread, then render fills in the text, the usage bar and the on-Strata button.
 */
package com.jalnevia.strata.ui.backup

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.FreedIndex
import com.jalnevia.strata.backup.FreeUpSpace
import com.jalnevia.strata.backup.KeepSpaceFreeWorker
import com.jalnevia.strata.backup.PhoneStorage
import com.jalnevia.strata.backup.SpaceSettings
import com.jalnevia.strata.backup.SpaceSettingsStore
import com.jalnevia.strata.util.Format
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "Phone space" card: renders the phone's free space, the keep-free
 * switch with its target, and how much has been moved to Strata.
 *
 * The "files on Strata" action opens the Strata view through [openStrataOnly].
 */
class PhoneSpaceCard(
    private val fragment: Fragment,
    private val card: View,
    private val openStrataOnly: () -> Unit,
) {
    /**
     * requireContext throws once the fragment is detached. The store getter builds a new
     * SpaceSettingsStore on every access, so each load reads what is saved at that moment.
     */
    private val ctx: Context get() = fragment.requireContext()
    private val store get() = SpaceSettingsStore(ctx)

    /** Suppresses the change listeners while [bind] rewrites the controls. */
    private var binding = false

    private val toggle: MaterialSwitch = card.findViewById(R.id.phoneSpaceSwitch)
    private val target: MaterialButtonToggleGroup = card.findViewById(R.id.phoneSpaceTarget)

    init {
        // Starts from the saved settings and changes only keepFree; turnedOn equals isOn, so the
        // manage-media offer appears only when the switch goes on.
        toggle.setOnCheckedChangeListener { _, isOn ->
            if (!binding) changed(store.load().copy(keepFree = isOn), turnedOn = isOn)
        }
        // The group also reports the button that lost its check, so only the newly checked button
        // is handled, and a target change never counts as turning on.
        target.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked || binding) return@addOnButtonCheckedListener
            changed(store.load().copy(targetPercent = percentFor(checkedId)), turnedOn = false)
        }
        card.findViewById<MaterialButton>(R.id.phoneSpaceOnStrata).setOnClickListener {
            openStrataOnly()
        }
    }

    /** Shows or hides the card and paints the settings. */
    fun bind(visible: Boolean) {
        card.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return
        // Set before writing the controls so their listeners do not save the settings again or
        // enqueue the worker.
        binding = true
        val s = store.load()
        toggle.isChecked = s.keepFree
        target.check(buttonFor(s.targetPercent))
        target.visibility = if (s.keepFree) View.VISIBLE else View.GONE
        binding = false
        refresh()
    }

    /** Re-reads the phone's storage and how much has been freed to Strata — render-only. */
    fun refresh() {
        // A hidden card is not read or rendered.
        if (card.visibility != View.VISIBLE) return
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val (phone, strataBytes) = withContext(Dispatchers.IO) {
                val freed = FreedIndex(ctx)
                // If the index cannot be read, the total falls back to 0, which hides the
                // on-Strata button; close still runs afterwards.
                val bytes = runCatching { freed.all().sumOf { it.entry.size } }.getOrDefault(0L)
                freed.close()
                PhoneStorage.read() to bytes
            }
            // The coroutine may resume after the fragment is detached, when ctx would throw.
            if (!fragment.isAdded) return@launch
            render(store.load(), phone, strataBytes)
        }
    }

    private fun render(s: SpaceSettings, phone: PhoneStorage, strataBytes: Long) {
        card.findViewById<TextView>(R.id.phoneSpaceFree).text = ctx.getString(
            R.string.space_free_of,
            Format.size(phone.freeBytes),
            Format.size(phone.totalBytes),
        )
        // The used share of storage, scaled to 0..1000 for the bar: 128 GB total with 32 GB free
        // gives 0.75, so progress is 750; a zero total gives 0.
        val usedFraction = if (phone.totalBytes > 0) {
            (phone.totalBytes - phone.freeBytes).toDouble() / phone.totalBytes
        } else 0.0
        card.findViewById<LinearProgressIndicator>(R.id.phoneSpaceUsed)
            .setProgressCompat((usedFraction * 1000).toInt().coerceIn(0, 1000), true)

        card.findViewById<TextView>(R.id.phoneSpaceSummary).text =
            if (s.keepFree) ctx.getString(R.string.space_keep_free_on, s.targetPercent)
            else ctx.getString(R.string.space_keep_free_off)

        // Shown whenever something has been freed, regardless of the switch.
        card.findViewById<MaterialButton>(R.id.phoneSpaceOnStrata).apply {
            visibility = if (strataBytes > 0) View.VISIBLE else View.GONE
            text = context.getString(R.string.space_on_strata, Format.size(strataBytes))
        }
    }

    /**
     * A choice changed: persist it, offer manage-media when the switch turned
     * on, then reschedule the worker.
     */
    private fun changed(s: SpaceSettings, turnedOn: Boolean) {
        store.save(s)
        // The target choices are visible only while keep-free is on.
        target.visibility = if (s.keepFree) View.VISIBLE else View.GONE
        if (turnedOn) {
            maybeAskManageMedia()
        }
        // Enqueued after the save, whether the switch or the target changed.
        KeepSpaceFreeWorker.enqueue(ctx)
        refresh()
    }

    /** Offers the manage-media settings screen, when there is one to open. */
    private fun maybeAskManageMedia() {
        // With no intent to open, no dialog is shown.
        val intent = FreeUpSpace.manageMediaIntent(ctx) ?: return
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.backup_manage_media_title)
            .setMessage(R.string.space_manage_media_reason)
            .setNegativeButton(R.string.action_later, null)
            .setPositiveButton(R.string.dash_manage_media_allow) { _, _ ->
                runCatching { fragment.startActivity(intent) }
            }
            .show()
    }

    /**
     * Any percent other than 10 or 25, for example 20, checks the 15 button, and percentFor maps
     * any unknown id back to 15.
     */
    private fun buttonFor(percent: Int) = when (percent) {
        10 -> R.id.phoneSpaceTarget10
        25 -> R.id.phoneSpaceTarget25
        else -> R.id.phoneSpaceTarget15
    }

    private fun percentFor(buttonId: Int) = when (buttonId) {
        R.id.phoneSpaceTarget10 -> 10
        R.id.phoneSpaceTarget25 -> 25
        else -> 15
    }
}
