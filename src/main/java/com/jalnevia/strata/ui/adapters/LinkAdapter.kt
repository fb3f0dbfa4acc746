package com.jalnevia.strata.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.R
import com.jalnevia.strata.data.ShareLink

/**
 * "My share links" rows: name, path, status + expiry/downloads/password chips,
 * a Copy action for shareable links and a Revoke action always present. Items
 * are matched by id and their contents compared by value.
 */
class LinkAdapter(
    private val onCopy: (ShareLink) -> Unit,
    private val onRevoke: (ShareLink) -> Unit,
) : ListAdapter<ShareLink, LinkAdapter.ViewHolder>(Diff) {

    /**
     * The holder keeps no view references because LinkRows looks the views up again on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_link, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LinkRows.bind(holder.itemView, getItem(position), onCopy, onRevoke)
    }

    private object Diff : DiffUtil.ItemCallback<ShareLink>() {
        /**
         * Rows with the same id count as the same link, so a changed state rebinds the row instead
         * of removing and inserting it.
         */
        override fun areItemsTheSame(oldItem: ShareLink, newItem: ShareLink) =
            oldItem.id == newItem.id
        /**
         * A row is rebound whenever equals reports any difference between the old and new link.
         */
        override fun areContentsTheSame(oldItem: ShareLink, newItem: ShareLink) =
            oldItem == newItem
    }
}
