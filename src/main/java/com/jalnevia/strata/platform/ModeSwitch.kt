package com.jalnevia.strata.platform

import com.google.android.material.button.MaterialButtonToggleGroup
import com.jalnevia.strata.R

/**
 * The Files-and-Photos mode control both home modes share.
 */
object ModeSwitch {

    /**
     * Render [group] in [mode], notifying [onPick] only for a *user* selection.
     * The current mode is kept in the group's tag, so a programmatic [check]
     * does not echo back into [onPick].
     */
    fun bind(group: MaterialButtonToggleGroup, mode: AppMode, onPick: (AppMode) -> Unit) {
        // Cleared first so binding again does not stack listeners that would call onPick more than
        // once.
        group.clearOnButtonCheckedListeners()
        show(group, mode)
        group.addOnButtonCheckedListener { _, id, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Any checked id other than modeGallery is taken as Files.
            val picked = if (id == R.id.modeGallery) AppMode.GALLERY else AppMode.FILES
            // The tag equals the pick when show() set it, which keeps programmatic checks from
            // reaching onPick.
            if (group.tag != picked) {
                group.tag = picked
                onPick(picked)
            }
        }
    }

    /** Show [mode] without telling anyone about it. */
    fun show(group: MaterialButtonToggleGroup, mode: AppMode) {
        // The tag must be set before check(), because the listener compares against it as soon as
        // the check fires.
        group.tag = mode
        group.check(if (mode == AppMode.GALLERY) R.id.modeGallery else R.id.modeFiles)
    }
}
