/*
 * Shows a bottom sheet that loads a file's saved versions and lets the user restore one.
 * newInstance puts the path and display name into the arguments. onViewCreated subscribes to the
 * view model's versions state and then asks it to load. render rebuilds the rows each time a
 * result for this path arrives. Tapping a row or its button opens a chooser, and the choice goes
 * to restoreVersion with a flag for restoring as a copy.
 */
package com.jalnevia.strata.ui.sheets

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R
import com.jalnevia.strata.data.FileVersion
import com.jalnevia.strata.data.FileVersions
import com.jalnevia.strata.ui.StrataViewModel
import com.jalnevia.strata.util.Format

/**
 * Bottom sheet listing the saved versions of one file, each with its date, size
 * and (when known) who saved it, plus a per-row restore action that can either
 * restore in place or restore as a copy.
 */
class VersionsSheet : BottomSheetDialogFragment() {

    /**
     * Shared with the host activity, so results for other paths can reach this observer.
     */
    private val viewModel: StrataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dash_sheet_versions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val path = requireArguments().getString(ARG_PATH).orEmpty()
        view.findViewById<TextView>(R.id.versionsSubtitle).text = requireArguments().getString(ARG_NAME).orEmpty()

        // Tied to viewLifecycleOwner, so updates stop once the sheet's view is destroyed.
        viewModel.versions.observe(viewLifecycleOwner) { state ->
            // Only render the answer for this sheet's path (the view model is activity-scoped).
            if (state == null || state.first != path) return@observe
            render(view, path, state.second)
        }
        // Runs on every view creation, so recreating the view fetches the list again.
        viewModel.loadVersions(path)
    }

    private fun render(root: View, path: String, versions: FileVersions?) {
        // The spinner is hidden for any delivered result, including a null one.
        root.findViewById<View>(R.id.versionsProgress).visibility = View.GONE
        val list = root.findViewById<LinearLayout>(R.id.versionsList)
        val empty = root.findViewById<TextView>(R.id.versionsEmpty)
        // Clearing first keeps repeated emissions from stacking duplicate rows.
        list.removeAllViews()

        if (versions == null || versions.versions.isEmpty()) {
            empty.visibility = View.VISIBLE
            // No result at all means unavailable; an empty list means there are no versions.
            empty.setText(
                if (versions == null) R.string.dash_versions_unavailable else R.string.dash_versions_empty,
            )
            return
        }
        empty.visibility = View.GONE
        // When the current size is known it replaces the file name shown in the subtitle.
        versions.currentSize?.let {
            root.findViewById<TextView>(R.id.versionsSubtitle).text =
                getString(R.string.dash_versions_current, Format.size(it))
        }

        versions.versions.forEach { v ->
            val row = layoutInflater.inflate(R.layout.item_backup_row, list, false)
            // mtime is in seconds
            val whenMs = v.createdAt ?: v.mtime?.let { (it * 1000).toLong() }
            // createdAt is used as milliseconds as is, while mtime 12.5 becomes 12500 ms. With
            // neither timestamp, the raw versionId stands in for the date.
            val whenLabel = whenMs?.let(::date) ?: v.versionId
            row.findViewById<TextView>(R.id.title).text =
                getString(R.string.dash_versions_item, whenLabel, Format.size(v.size))
            // Attribution only when the author is known.
            row.findViewById<TextView>(R.id.subtitle).text =
                v.by?.let { getString(R.string.dash_versions_by, it) }.orEmpty()
            // Hidden rather than left blank, so rows without an author take no extra space.
            row.findViewById<TextView>(R.id.subtitle).visibility = if (v.by == null) View.GONE else View.VISIBLE
            row.findViewById<MaterialButton>(R.id.action).apply {
                visibility = View.VISIBLE
                setText(R.string.dash_versions_restore)
                setOnClickListener { choose(path, v) }
            }
            // The whole row and its button open the same chooser.
            row.setOnClickListener { choose(path, v) }
            list.addView(row)
        }
    }

    /** Asks whether to restore in place or as a copy. */
    private fun choose(path: String, v: FileVersion) {
        val ctx = requireContext()
        // The item index sets the copy flag: index 0 restores in place and index 1 restores as a
        // copy. Reordering the items would swap the two behaviours.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.dash_versions_title)
            .setItems(
                arrayOf<CharSequence>(
                    getString(R.string.dash_versions_restore),
                    getString(R.string.dash_versions_restore_copy),
                ),
            ) { _, which -> viewModel.restoreVersion(path, v.versionId, which == 1) }
            .show()
    }

    /**
     * Formats the time using the device's locale and time zone, with an abbreviated month.
     */
    private fun date(ms: Long): String =
        DateUtils.formatDateTime(
            requireContext(), ms,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
        )

    companion object {
        const val TAG = "versions"
        private const val ARG_PATH = "path"
        private const val ARG_NAME = "name"
        // The sheet must be built here, because onViewCreated calls requireArguments, which throws
        // when no arguments are set.
        fun newInstance(path: String, name: String) = VersionsSheet().apply {
            arguments = Bundle().apply {
                putString(ARG_PATH, path)
                putString(ARG_NAME, name)
            }
        }
    }
}
