/*
 * Shows an organize review as one RecyclerView list with two view types, group headers and change
 * rows. getItemViewType chooses the type from the row's class, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the holder and binds the row. All state arrives on
 * each Row (checked, check, selected, collapsed), and the adapter itself holds only callbacks.
 * Taps report op ids or group keys upward, so a checkbox or arrow keeps its new look only after
 * the screen submits an updated list. DIFF matches headers by group key and changes by op id.
 */
package com.jalnevia.strata.ui.organize

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.jalnevia.strata.R
import com.jalnevia.strata.organize.OrganizeReview.Check
import com.jalnevia.strata.organize.OrganizeReview.GroupKind
import com.jalnevia.strata.organize.OrganizeReview.Row
import com.jalnevia.strata.util.Format

/**
 * One list, many row types — a grouped-changes list. Group headers carry the bulk checkbox and
 * collapse the run; change rows show the proposal. Everything is reported up by op id or group
 * key so the screen, not the row, owns selection.
 */
class OrganizeAdapter(
    private val onToggle: (opId: String) -> Unit,
    private val onToggleGroup: (key: String) -> Unit,
    private val onCollapse: (key: String) -> Unit,
    private val scopeName: () -> String,
) : ListAdapter<Row, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Header rows get TYPE_HEADER and any other row gets TYPE_CHANGE; onCreateViewHolder and
     * onBindViewHolder rely on this same split.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is Row.Header) TYPE_HEADER else TYPE_CHANGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.org_item_group, parent, false))
        } else {
            ChangeHolder(inflater.inflate(R.layout.org_item_change, parent, false))
        }
    }

    /**
     * The casts hold because the view type was derived from the same Header test; if
     * getItemViewType changes without this method changing too, a cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = getItem(position)
        when (row) {
            is Row.Header -> (holder as HeaderHolder).bind(row)
            is Row.Change -> (holder as ChangeHolder).bind(row)
        }
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val check: MaterialCheckBox = view.findViewById(R.id.groupCheck)
        private val icon: ImageView = view.findViewById(R.id.groupIcon)
        private val title: TextView = view.findViewById(R.id.groupTitle)
        private val count: TextView = view.findViewById(R.id.groupCount)
        private val expand: ImageButton = view.findViewById(R.id.groupExpand)

        fun bind(row: Row.Header) {
            val ctx = itemView.context
            val group = row.group
            // The folder's name, or the scope's when the folder is the root.
            val folderName = group.folder.ifEmpty { scopeName() }
            title.text = when (group.kind) {
                GroupKind.NEW_FOLDER -> ctx.getString(
                    R.string.org_group_new_folder,
                    folderName,
                )
                GroupKind.FOLDER -> ctx.getString(
                    R.string.org_group_folder,
                    folderName,
                )
                GroupKind.RENAME -> ctx.getString(R.string.org_group_rename)
                GroupKind.DUPLICATES -> ctx.getString(R.string.org_group_duplicates)
            }
            icon.setImageResource(
                when (group.kind) {
                    GroupKind.NEW_FOLDER -> R.drawable.ic_new_folder
                    GroupKind.FOLDER -> R.drawable.ic_folder
                    GroupKind.RENAME -> R.drawable.ic_edit
                    GroupKind.DUPLICATES -> R.drawable.ic_trash
                },
            )
            // The plural form follows the total op count, and the format arguments are the
            // selected count, then the total, so 2 of 5 picked is formatted with the form for 5.
            count.text = ctx.resources.getQuantityString(
                R.plurals.org_group_count, group.ops.size, row.selected, group.ops.size,
            )

            // Dropping any checked-change listener first keeps the programmatic state change below
            // from reporting anything; only user clicks go out, through the click listener.
            check.setOnCheckedChangeListener(null)
            // The tri-state box shows SOME as indeterminate, so a partly selected group is visibly
            // different from an empty or a full one.
            check.checkedState = when (row.check) {
                Check.ALL -> MaterialCheckBox.STATE_CHECKED
                Check.SOME -> MaterialCheckBox.STATE_INDETERMINATE
                Check.NONE -> MaterialCheckBox.STATE_UNCHECKED
            }
            // Only the key is reported; the box's own toggle is overwritten by row.check on the
            // next bind.
            check.setOnClickListener { onToggleGroup(group.key) }
            // The arrow rotates to 180 degrees when collapsed and to -90 when expanded.
            expand.rotation = if (row.collapsed) 180f else -90f
            expand.setOnClickListener { onCollapse(group.key) }
            // A tap anywhere on the header does the same as the expand button.
            itemView.setOnClickListener { onCollapse(group.key) }
        }
    }

    private inner class ChangeHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val check: MaterialCheckBox = view.findViewById(R.id.changeCheck)
        private val icon: ImageView = view.findViewById(R.id.changeIcon)
        private val title: TextView = view.findViewById(R.id.changeTitle)
        private val subtitle: TextView = view.findViewById(R.id.changeSubtitle)
        private val by: TextView = view.findViewById(R.id.changeBy)

        fun bind(row: Row.Change) {
            val ctx = itemView.context
            val op = row.op
            // Set directly with no listener attached; selection changes come from the row tap
            // below.
            check.isChecked = row.checked
            icon.setImageResource(if (op.isTrash) R.drawable.ic_trash else R.drawable.ic_file)

            // What it will be called. A trash is shown by what is going, not where it was.
            title.text = if (op.isTrash) op.name else op.newName ?: op.name

            // What it would do, in plain words, plus why and how big.
            val why = mutableListOf<String>()
            // A trash row explains itself by the basename of what it duplicates, so a duplicateOf
            // of "a/b/c.jpg" shows "c.jpg"; a kept, renamed row shows its old name instead.
            if (op.isTrash) {
                op.duplicateOf?.let {
                    why += ctx.getString(R.string.org_change_duplicate_of, it.substringAfterLast('/'))
                }
            } else if (op.renamed) {
                why += ctx.getString(R.string.org_change_from, op.name)
            }
            // The free-text reason is shown only for non-trash rows.
            if (op.reason.isNotBlank() && !op.isTrash) why += op.reason
            // A size of zero or less is left out, and the parts are joined with " · ", giving for
            // example "old name · reason · size".
            if (op.size > 0) why += Format.size(op.size)
            subtitle.text = why.joinToString(" · ")

            by.text = ctx.getString(if (op.byScriber) R.string.org_by_scriber else R.string.org_by_rules)

            // Tapping anywhere on the row toggles it by op id.
            itemView.setOnClickListener { onToggle(op.opId) }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_CHANGE = 1

        private val DIFF = object : DiffUtil.ItemCallback<Row>() {
            // Identity is the group key for headers and the op id for changes; a header never
            // matches a change, so a row that changes kind is removed and inserted rather than
            // rebound.
            override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = when {
                oldItem is Row.Header && newItem is Row.Header -> oldItem.group.key == newItem.group.key
                oldItem is Row.Change && newItem is Row.Change -> oldItem.op.opId == newItem.op.opId
                else -> false
            }
            // Equal rows need no rebind.
            override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
        }
    }
}
