/*
 * Shows items shared with the user as item_shared rows, each with a kind icon, a name, a subtitle
 * of owner, permission and optional expiry, and an optional note. Tapping the row calls onOpen and
 * the more button calls onMore. Rows are identified by owner plus path, so the same path shared by
 * two owners stays as two rows, and a change to any field rebinds the row.
 */
package com.jalnevia.strata.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.FileIcons
import com.jalnevia.strata.R
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.data.SharedItem
import com.jalnevia.strata.util.FileKind
import com.jalnevia.strata.util.Format

/** "Shared with me" rows; items are matched by owner and path, contents compared by value. */
class SharedAdapter(
    private val onOpen: (SharedItem) -> Unit,
    private val onMore: (SharedItem) -> Unit,
) : ListAdapter<SharedItem, SharedAdapter.ViewHolder>(Diff) {

    /**
     * Finds the row's views once per inflated row, so each bind reuses them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val name: TextView = view.findViewById(R.id.name)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val note: TextView = view.findViewById(R.id.note)
        val more: ImageButton = view.findViewById(R.id.more)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shared, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // A null or blank name falls back to the last path segment: "docs/report.pdf" gives
        // "report.pdf", and a path without '/' is used whole.
        val fileName = item.name?.takeIf { it.isNotBlank() } ?: item.path.substringAfterLast('/')
        val kind = FileKind.of(fileName, item.is_dir)
        FileIcons.apply(holder.icon, kind)
        // For folders, the shared-folder drawable replaces the icon that FileIcons set.
        if (item.is_dir) holder.icon.setImageResource(R.drawable.ic_folder_shared)

        holder.name.text = fileName
        val ctx = holder.itemView.context
        val meta = buildList {
            add(ctx.getString(R.string.shared_by, item.owner_display ?: item.owner))
            add(ShareContract.permissionLabel(item.permission))
            // The until part is added only when expires_at parses to a date.
            Format.parseIso(item.expires_at)?.let { add(ctx.getString(R.string.shared_until, Format.dateTime(it))) }
        }
        holder.subtitle.text = meta.joinToString(" · ")

        holder.note.isVisible = !item.note.isNullOrBlank()
        // The text is set even when the note is hidden, so a recycled row never keeps the previous
        // note.
        holder.note.text = item.note ?: ""

        holder.itemView.setOnClickListener { onOpen(item) }
        holder.more.setOnClickListener { onMore(item) }
    }

    private object Diff : DiffUtil.ItemCallback<SharedItem>() {
        override fun areItemsTheSame(a: SharedItem, b: SharedItem) =
            a.owner == b.owner && a.path == b.path
        override fun areContentsTheSame(a: SharedItem, b: SharedItem) = a == b
    }
}
