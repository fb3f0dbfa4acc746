/*
 * Builds a bottom sheet of file actions from the arguments that newInstance packs. It then shows
 * or hides each button according to mode, whether the entry is a folder, and state it asks of the
 * hosting StrataActivity. Each visible button dismisses the sheet and passes the entry's name,
 * path or owner to a host method, so the sheet keeps no state beyond its arguments. Create it
 * through newInstance, because onViewCreated calls requireArguments.
 */
package com.jalnevia.strata.ui.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.jalnevia.strata.FileIcons
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.util.FileKind

// The action sheet behind every row's ⋮ — one set of verbs, scoped by [mode]:
//
//   OWN     full set (open, preview, download, available-offline, share, trash…)
//   SHARED  read-only (open/preview/download)
//   TRASH   just Restore and Delete-forever
class FileActionsSheet : BottomSheetDialogFragment() {

    enum class Mode { OWN, SHARED, TRASH }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_file_actions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val name = args.getString(ARG_NAME).orEmpty()
        val path = args.getString(ARG_PATH).orEmpty()
        val owner = args.getString(ARG_OWNER)
        val isDir = args.getBoolean(ARG_IS_DIR)
        // A missing mode falls back to OWN, but Mode.valueOf throws on a stored name that matches
        // no constant.
        val mode = Mode.valueOf(args.getString(ARG_MODE) ?: Mode.OWN.name)
        // This is null when the sheet sits on another activity; every action then goes through
        // host?. so a click only dismisses the sheet.
        val host = activity as? StrataActivity
        val kind = FileKind.of(name, isDir)

        view.findViewById<ImageView>(R.id.icon).let { FileIcons.apply(it, kind) }
        view.findViewById<TextView>(R.id.name).text = name
        view.findViewById<TextView>(R.id.subtitle).text = args.getString(ARG_SUBTITLE).orEmpty()

        // Binds one button by setting its visibility and wiring a click that dismisses the sheet
        // first and then runs the action.
        fun action(@IdRes id: Int, visible: Boolean, run: () -> Unit) {
            view.findViewById<MaterialButton>(id).apply {
                isVisible = visible
                setOnClickListener { dismiss(); run() }
            }
        }

        // Worked cases: a SHARED previewable file shows only Preview and Download, a TRASH folder
        // shows only Restore and Delete, and an OWN folder hides Preview, Download, both offline
        // rows and Versions.
        val inTrash = mode == Mode.TRASH
        val own = mode == Mode.OWN

        // Folders only open; preview and download are file-only verbs.
        action(R.id.actionOpen, isDir && !inTrash) { host?.openEntry(path, owner, isDir) }
        action(R.id.actionPreview, !isDir && kind.previewable && !inTrash) { host?.requestPreview(path, owner) }
        action(R.id.actionDownload, !isDir && !inTrash) { host?.requestDownload(path, owner) }

        // "Available offline" is a per-file local-storage verb — own, files only.
        // When this path is already cached, the row becomes "Remove offline copy" instead.
        val inOffline = own && !isDir && host != null && host.isAvailableOffline(path)
        // For an own file, exactly one of the two offline rows is visible, chosen by the cache
        // check; for folders and other modes both stay hidden.
        action(R.id.actionOffline, own && !isDir && !inOffline) { host?.makeAvailableOffline(path, name) }
        action(R.id.actionOfflineRemove, inOffline) { host?.removeOfflineCopy(path, name) }

        // "Manage sharing" — one row, any file or folder in My files.
        action(R.id.actionShare, own) { host?.showShareSheet(path, isDir) }
        action(R.id.actionRename, own) { host?.promptRename(name, path) }
        // "Organize repo" — folders in My files only, when the host allows organizing.
        action(R.id.actionOrganize, own && isDir && host?.canOrganize() == true) {
            host?.openOrganize(path)
        }
        // Shown through the activity's fragment manager, so it does not depend on this sheet,
        // which the click has already dismissed.
        action(R.id.actionVersions, own && !isDir) {
            host?.let { VersionsSheet.newInstance(path, name).show(it.supportFragmentManager, "versions") }
        }
        // Restore is keyed by name alone; path and owner are not passed.
        action(R.id.actionRestore, inTrash) { host?.viewModel?.restore(name) }
        action(R.id.actionTrash, own) { host?.trashEntry(name, path) }
        // Delete appears in both OWN and TRASH modes, and inTrash tells confirmDelete which of the
        // two it is handling.
        action(R.id.actionDelete, own || inTrash) { host?.confirmDelete(name, path, inTrash) }
    }

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_PATH = "path"
        private const val ARG_OWNER = "owner"
        private const val ARG_IS_DIR = "is_dir"
        private const val ARG_SUBTITLE = "subtitle"
        private const val ARG_MODE = "mode"

        /**
         * Packs every input into the arguments Bundle, storing mode by its enum name so that
         * Mode.valueOf can read it back.
         */
        fun newInstance(
            name: String,
            path: String,
            owner: String?,
            isDir: Boolean,
            subtitle: String,
            mode: Mode,
        ): FileActionsSheet = FileActionsSheet().apply {
            arguments = Bundle().apply {
                putString(ARG_NAME, name)
                putString(ARG_PATH, path)
                putString(ARG_OWNER, owner)
                putBoolean(ARG_IS_DIR, isDir)
                putString(ARG_SUBTITLE, subtitle)
                putString(ARG_MODE, mode.name)
            }
        }
    }
}
