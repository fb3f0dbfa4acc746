/*
 * Shows a list of FileItem rows in a RecyclerView. Each row is inflated from item_file, and its
 * icon, name and subtitle are filled in through FileIcons. A tap calls onOpen, while a long press
 * and the more button both call onMore. List updates are diffed with DiffUtil: rows are matched by
 * name and directory flag, and a row is redrawn only when its data differs.
 */
package com.jalnevia.strata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.util.FileKind

class FileAdapter(
    private val onOpen: (FileItem) -> Unit,
    private val onMore: (FileItem) -> Unit,
) : ListAdapter<FileItem, FileAdapter.ViewHolder>(Diff) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val name: TextView = view.findViewById(R.id.name)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val more: ImageButton = view.findViewById(R.id.more)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params are resolved.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        FileIcons.apply(holder.icon, FileKind.of(item.name, item.is_dir))
        holder.name.text = item.name
        holder.subtitle.text = FileIcons.subtitle(item)

        // Listeners are reset on every bind, so a recycled holder captures the item now at this
        // position.
        holder.itemView.setOnClickListener { onOpen(item) }
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so no click follows it.
            onMore(item); true
        }
        holder.more.setOnClickListener { onMore(item) }
    }

    private object Diff : DiffUtil.ItemCallback<FileItem>() {
        /**
         * A file and a folder with the same name count as different rows, and a rename appears as
         * a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItem: FileItem, newItem: FileItem) =
            oldItem.name == newItem.name && oldItem.is_dir == newItem.is_dir

        override fun areContentsTheSame(oldItem: FileItem, newItem: FileItem) = oldItem == newItem
    }
}
