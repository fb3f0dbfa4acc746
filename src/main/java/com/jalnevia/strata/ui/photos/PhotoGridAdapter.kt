package com.jalnevia.strata.ui.photos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.R
import com.jalnevia.strata.data.TimelineItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The photo timeline grid: month header rows and photo cells. Cells are
 * recycled, and a cell's thumbnail is loaded through [ThumbLoader] in
 * [scope] when it isn't already cached in memory.
 */
class PhotoGridAdapter(
    private val scope: CoroutineScope,
    private val thumbs: ThumbLoader,
    private val onOpen: (TimelineItem) -> Unit,
    private val onDetails: (TimelineItem) -> Unit,
) : ListAdapter<TimelineRow, RecyclerView.ViewHolder>(DIFF) {

    /** Device badge settings, read while binding: a device-id → name
     *  map and the device-badges toggle. */
    var deviceNames: Map<String, String> = emptyMap()
    /**
     * These are read only in bindPhoto and are not part of row equality, so changing them affects
     * cells bound afterwards; nothing here rebinds cells already on screen.
     */
    var showDevices: Boolean = false

    /** Predicate for the cloud badge on a cell. */
    var isFreed: (TimelineItem) -> Boolean = { false }

    override fun getItemViewType(position: Int) =
        if (getItem(position) is TimelineRow.Header) TYPE_HEADER else TYPE_PHOTO

    /**
     * Out-of-range positions return false instead of reaching getItem, which would throw.
     */
    fun isHeader(position: Int) = position in 0 until itemCount &&
        getItem(position) is TimelineRow.Header

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(
                inflater.inflate(R.layout.v14_item_photo_header, parent, false),
            )
        } else {
            PhotoHolder(inflater.inflate(R.layout.v14_item_photo, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is TimelineRow.Header -> {
                // Safe cast only while Header rows map to TYPE_HEADER and that type creates a
                // HeaderHolder; every other view type creates a PhotoHolder.
                val h = holder as HeaderHolder
                h.month.text = row.label
                // The count is passed twice: once to choose the plural form, once as the format
                // argument.
                h.count.text = h.itemView.resources.getQuantityString(
                    R.plurals.v14_photos_count, row.count, row.count,
                )
            }
            is TimelineRow.Photo -> bindPhoto(holder as PhotoHolder, row.item)
        }
    }

    private fun bindPhoto(holder: PhotoHolder, item: TimelineItem) {
        // Recycled cell: drop the previous item's pending decode first.
        holder.job?.cancel()
        // Set before any load starts, so a running load can compare against the latest binding.
        holder.boundId = item.id
        val context = holder.itemView.context

        holder.favorite.visibility = if (item.favorite) View.VISIBLE else View.GONE

        // Video: duration when known, otherwise a plain "Video" label.
        val videoLabel = if (item.isVideo) {
            PhotoTimeline.durationLabel(item.durationS)
                ?: context.getString(R.string.v14_photos_video)
        } else {
            null
        }
        // Set even when null so a recycled cell does not keep the previous item's label; the
        // badges below follow the same rule.
        holder.duration.text = videoLabel
        holder.duration.visibility = if (videoLabel != null) View.VISIBLE else View.GONE

        // Device badge; hidden when there is no label.
        val devices = PhotoDevices.shortLabel(item, deviceNames, showDevices)
        holder.devices.text = devices
        holder.devices.visibility =
            if (devices != null) View.VISIBLE else View.GONE

        // Cloud badge on cells the predicate marks as freed.
        val freed = isFreed(item)
        holder.cloud.visibility = if (freed) View.VISIBLE else View.GONE

        // One combined label for accessibility services.
        holder.itemView.contentDescription = listOfNotNull(
            item.name,
            devices,
            if (freed) context.getString(R.string.fr_on_strata) else null,
        ).joinToString(", ")

        holder.itemView.setOnClickListener { onOpen(item) }
        holder.itemView.setOnLongClickListener {
            onDetails(item)
            // Returning true consumes the long press, so no click follows it.
            true
        }

        // Cell art: a memory hit is shown at once; otherwise the
        // placeholder shows while the thumb loads.
        val cached = if (item.hasThumb) thumbs.cached(item.id) else null
        // A null bitmap clears the previous item's art when this item has no memory hit.
        holder.thumb.setImageBitmap(cached)
        holder.placeholder.visibility = if (cached == null) View.VISIBLE else View.GONE
        // Items without a thumb never load and keep the placeholder.
        if (cached == null && item.hasThumb) {
            // Kept on the holder so the next bind or onViewRecycled can cancel it.
            holder.job = scope.launch {
                val bitmap = thumbs.load(item.id)
                // Recycled to another item while decoding → drop.
                if (holder.boundId == item.id && bitmap != null) {
                    // A null load result leaves the placeholder showing.
                    holder.thumb.setImageBitmap(bitmap)
                    holder.placeholder.visibility = View.GONE
                }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is PhotoHolder) {
            holder.job?.cancel()
            holder.job = null
            // Cleared too, so a load that finishes despite cancellation fails the id check in
            // bindPhoto.
            holder.boundId = null
            // Drops the recycled view's reference to the old bitmap.
            holder.thumb.setImageBitmap(null)
        }
    }

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val month: TextView = view.findViewById(R.id.month)
        val count: TextView = view.findViewById(R.id.count)
    }

    class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val placeholder: ImageView = view.findViewById(R.id.placeholder)
        val favorite: ImageView = view.findViewById(R.id.favorite)
        val cloud: ImageView = view.findViewById(R.id.cloud)
        val duration: TextView = view.findViewById(R.id.duration)
        val devices: TextView = view.findViewById(R.id.devices)
        var boundId: String? = null
        var job: Job? = null
    }

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_PHOTO = 2

        private val DIFF = object : DiffUtil.ItemCallback<TimelineRow>() {
            // Rows with the same key but unequal contents are rebound in place rather than removed
            // and reinserted.
            override fun areItemsTheSame(old: TimelineRow, new: TimelineRow) = old.key == new.key
            override fun areContentsTheSame(old: TimelineRow, new: TimelineRow) = old == new
        }
    }
}
