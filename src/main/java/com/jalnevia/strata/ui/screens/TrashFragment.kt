/*
 * Shows the trash page held by the view model as rows and routes row taps, row actions and the
 * toolbar button to restore, purge or empty-trash calls on that view model. Each time the page
 * changes, one observer pass replaces the cached items, rebuilds the rows with their list
 * positions as keys, and updates the summary and empty state. Row callbacks use those position
 * keys to look up the cached items.
 */
package com.jalnevia.strata.ui.screens

import android.os.Bundle
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R
import com.jalnevia.strata.data.TrashItem
import com.jalnevia.strata.data.TrashPage
import com.jalnevia.strata.ui.backup.BackupRow
import com.jalnevia.strata.ui.backup.BackupRowAdapter
import com.jalnevia.strata.util.Format

/**
 * The Trash screen: everything that was moved to trash, listed one item per row. Tapping a row offers
 * **Restore** and **Delete forever**, the row's action restores it directly, and the toolbar action
 * empties the whole trash.
 */
class TrashFragment : ListScreenFragment() {

    override val titleRes = R.string.trash_title
    override val emptyTitleRes = R.string.trash_empty_title
    override val emptyBodyRes = R.string.trash_empty_body
    override val emptyIconRes = R.drawable.ic_trash

    /**
     * Items from the latest page; row keys are indexes into this list, so it must be replaced in
     * the same pass that submits the rows.
     */
    private var items: List<TrashItem> = emptyList()
    /**
     * Taken from the page; picks which of the two notes the summary shows.
     */
    private var legacy = false

    /**
     * A tap opens the actions dialog, while the row action restores at once with no confirmation;
     * both do nothing if the row's key no longer finds an item.
     */
    private val adapter = BackupRowAdapter(
        onClick = { row -> item(row)?.let(::actions) },
        onAction = { row -> item(row)?.let { viewModel.restoreFromTrash(listOf(it)) } },
    )

    override fun createAdapter(): RecyclerView.Adapter<*> = adapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.menu.add(R.string.dash_empty_trash)
            .setIcon(R.drawable.ic_delete_forever)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Every menu click on this toolbar goes to the empty-trash confirmation.
        toolbar.setOnMenuItemClickListener {
            confirmEmpty()
            true
        }
        viewModel.trashPage.observe(viewLifecycleOwner) { page ->
            items = page?.items ?: emptyList()
            legacy = page?.legacy ?: false
            // Key is the position, so row "2" maps back to items[2].
            adapter.submit(
                items.mapIndexed { i, it ->
                    BackupRow(
                        key = i.toString(),
                        title = it.name,
                        subtitle = subtitle(it),
                        action = getString(R.string.dash_trash_restore),
                    )
                },
            )
            summary.setText(if (legacy) R.string.trash_restore_note else R.string.dash_trash_note)
            // The note is hidden while there is nothing in trash.
            summary.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            showEmpty(page != null, items.isEmpty())
        }
    }

    override fun refresh() = viewModel.loadTrash()

    /** The [TrashItem] behind a row (rows are positional; see [adapter]). */
    private fun item(row: BackupRow): TrashItem? = row.key.toIntOrNull()?.let { items.getOrNull(it) }

    /**
     * Date only, with an abbreviated month and no time.
     */
    private fun date(ms: Long) = DateUtils.formatDateTime(
        requireContext(), ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH,
    )

    /** Original folder, deletion time, purge date and size, joined with " · ". */
    private fun subtitle(item: TrashItem): String = buildList {
        // An empty folder path means the item came from the root, which gets its own label.
        item.originalFolder?.let { f ->
            add(getString(R.string.dash_trash_from, f.ifEmpty { getString(R.string.dash_trash_root) }))
        }
        item.deletedAt?.let { add(getString(R.string.dash_trash_deleted, DateUtils.getRelativeTimeSpanString(it).toString())) }
        item.purgeAt?.let { add(getString(R.string.dash_trash_purge_on, date(it))) }
        // Size is left out only for a directory whose size is not above zero; a file of size 0
        // still shows it.
        if (!item.isDir || item.size > 0) add(Format.size(item.size))
    }.joinToString(" · ")

    /**
     * Cancel closes the dialog; Delete forever opens a second confirmation; Restore acts at once.
     */
    private fun actions(item: TrashItem) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(item.name)
            .setMessage(subtitle(item))
            .setNeutralButton(R.string.action_cancel, null)
            .setNegativeButton(R.string.dash_trash_purge) { _, _ -> confirmPurge(item) }
            .setPositiveButton(R.string.dash_trash_restore) { _, _ -> viewModel.restoreFromTrash(listOf(item)) }
            .show()
    }

    private fun confirmPurge(item: TrashItem) {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.dash_trash_purge_confirm, item.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete_forever) { _, _ -> viewModel.purgeFromTrash(listOf(item)) }
            .show()
    }

    private fun confirmEmpty() {
        // With no items, no dialog is shown.
        if (items.isEmpty()) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dash_empty_trash)
            .setMessage(R.string.dash_trash_empty_confirm)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete_forever) { _, _ -> viewModel.emptyTrash() }
            .show()
    }
}
