/*
 * Binds a list of backup rows into recycled item views, hiding the subtitle, check box and action
 * button for rows that lack them. The screen hands over a whole list through submit, which redraws
 * every row. Each bind rewires all listeners to the current row, so a recycled view never reports
 * an earlier row. Check changes go to onChecked, button taps to onAction, and other row taps to
 * onClick.
 */
package com.jalnevia.strata.ui.backup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.jalnevia.strata.R

/**
 * List adapter for [BackupRow]s. Each row may carry an optional check box and an
 * optional action button, shown only when the row asks for them.
 */
class BackupRowAdapter(
    private val onClick: (BackupRow) -> Unit,
    private val onAction: (BackupRow) -> Unit = {},
    private val onChecked: (BackupRow, Boolean) -> Unit = { _, _ -> },
) : RecyclerView.Adapter<BackupRowAdapter.Holder>() {

    private var rows: List<BackupRow> = emptyList()

    // Keeps the given list by reference and redraws every row, with no diffing between old and new
    // items.
    fun submit(items: List<BackupRow>) {
        rows = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_backup_row, parent, false)
        )

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        holder.subtitle.text = row.subtitle
        holder.subtitle.visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE

        // Detaching the listener first stops the next isChecked assignment, which restores state
        // on a recycled view, from firing onChecked.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.visibility = if (row.checkable) View.VISIBLE else View.GONE
        holder.check.isChecked = row.checked
        holder.check.setOnCheckedChangeListener { _, checked -> onChecked(row, checked) }

        holder.action.visibility = if (row.action != null) View.VISIBLE else View.GONE
        holder.action.text = row.action
        holder.action.setOnClickListener { onAction(row) }

        // Tapping a checkable row toggles it; other rows delegate to the screen.
        holder.itemView.setOnClickListener {
            // Flipping the box goes through the check listener, so a checkable row reports via
            // onChecked and never reaches onClick.
            if (row.checkable) holder.check.isChecked = !holder.check.isChecked
            else onClick(row)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val check: CheckBox = view.findViewById(R.id.check)
        val action: MaterialButton = view.findViewById(R.id.action)
    }
}
