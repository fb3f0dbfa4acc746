/*
 * Pages the full-screen viewer and loads each page in stages. Each bind resets the reused holder
 * and shows a cached thumbnail at once. It then starts a coroutine that may fetch a thumbnail and,
 * for images, decodes at screen size; zooming past a threshold later requests a 4096 decode. The
 * holder's current item key is checked after every suspension so that results for an item the
 * holder no longer shows are dropped. Decoding, players, strings and gesture handling all come
 * from the Host.
 */
package com.jalnevia.strata.ui.viewer

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pager adapter for the full-screen viewer. Images show a thumbnail first, then a
 * screen-sized decode, and a larger decode once zoomed in; videos are never decoded
 * as bitmaps and show only a thumbnail until a player is attached.
 */
class ViewerAdapter(
    private val scope: CoroutineScope,
    private val host: Host,
) : ListAdapter<ViewerItem, ViewerAdapter.PageHolder>(DIFF) {

    /**
     * Everything page-specific is delegated here, which lets the adapter stay independent of
     * caches, decoders and playback.
     */
    interface Host {
        val screenEdge: Int
        suspend fun thumb(item: ViewerItem): Bitmap?
        suspend fun decode(item: ViewerItem, edge: Int): Bitmap?
        fun playerFor(key: String): Player?
        fun bindControls(view: PlayerView)
        fun text(res: Int): String
        fun onTap()
        fun onSwipeDown()
        fun onLongPress(item: ViewerItem, photo: Bitmap, x: Float, y: Float)
        fun onPlay(item: ViewerItem)
        fun cachedThumb(item: ViewerItem): Bitmap?
    }

    /**
     * Returns null for an out-of-range position instead of throwing, so callers can pass any
     * index.
     */
    fun itemAt(position: Int): ViewerItem? =
        if (position in 0 until itemCount) getItem(position) else null

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ViewerItem>() {
            // Identity is the key, so an item whose data changed under the same key is rebound in
            // place rather than removed and reinserted.
            override fun areItemsTheSame(oldItem: ViewerItem, newItem: ViewerItem) = oldItem.key == newItem.key
            override fun areContentsTheSame(oldItem: ViewerItem, newItem: ViewerItem) = oldItem == newItem
        }
    }

    inner class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ZoomImageView = view.findViewById(R.id.vwImage)
        val playerView: PlayerView = view.findViewById(R.id.vwPlayer)
        val play: ImageView = view.findViewById(R.id.vwPlay)
        val loading: ProgressBar = view.findViewById(R.id.vwLoading)
        val error: TextView = view.findViewById(R.id.vwError)
        /**
         * The item this holder currently shows; coroutines compare its key with their own item to
         * discard stale results.
         */
        var item: ViewerItem? = null
        /**
         * Set only after the screen-sized decode succeeds; it gates both sharpening and long
         * press.
         */
        var hasFull = false
        /**
         * Set before the large decode is launched, so repeated zoom callbacks start it at most
         * once per bind, even if it fails.
         */
        var sharp = false
        var job: Job? = null
        var sharpJob: Job? = null

        fun showError(text: String) {
            loading.visibility = View.GONE
            error.text = text
            error.visibility = View.VISIBLE
        }

        fun attach(player: Player) {
            playerView.player = player
            playerView.visibility = View.VISIBLE
            play.visibility = View.GONE
            error.visibility = View.GONE
        }

        fun detach() {
            playerView.player = null
            playerView.visibility = View.GONE
            if (item?.isVideo == true) play.visibility = View.VISIBLE
        }

        fun sharpen() {
            val current = item ?: return
            if (sharp || !hasFull) return
            sharp = true
            sharpJob = scope.launch {
                val full = runCatching { host.decode(current, 4096) }.getOrNull() ?: return@launch
                // Keeps the current zoom so the sharper bitmap replaces the old one without moving
                // the view.
                if (item?.key == current.key) image.show(full, keepZoom = true)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.vw_item_page, parent, false)
        // Player controls are wired once per holder, not on every bind.
        return PageHolder(view).also { host.bindControls(it.playerView) }
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val item = getItem(position)
        // The holder is reused, so earlier jobs are cancelled and the flags reset before any new
        // work starts.
        holder.job?.cancel()
        holder.sharpJob?.cancel()
        holder.item = item
        holder.hasFull = false
        holder.sharp = false
        holder.error.visibility = View.GONE
        holder.error.setOnClickListener {
            // bindingAdapterPosition is negative when the holder is no longer bound, so a tap then
            // does nothing; otherwise the rebind restarts loading.
            val p = holder.bindingAdapterPosition
            if (p >= 0) notifyItemChanged(p)
        }
        // Shown synchronously; a null cached thumbnail clears the previous page's image.
        holder.image.show(host.cachedThumb(item))
        holder.image.onTap = { host.onTap() }
        holder.image.onSwipeDown = { host.onSwipeDown() }
        // For example, a scale of 2.0 requests the sharper decode and 1.5 does not.
        holder.image.onZoom = { s -> if (s > 1.8f) holder.sharpen() }
        holder.image.onLongPress = { x, y ->
            val photo = holder.image.bitmap
            if (holder.hasFull && photo != null) {
                // Touch coordinates are mapped into bitmap coordinates before being handed on.
                val (ix, iy) = holder.image.toImage(x, y)
                host.onLongPress(item, photo, ix, iy)
            }
        }
        val video = item.kind == PageKind.VIDEO
        holder.play.visibility = if (video) View.VISIBLE else View.GONE
        holder.play.setOnClickListener { host.onPlay(item) }
        // Detaching first stops a reused holder from keeping another item's player; a player is
        // attached only if the host has one for this key.
        holder.detach()
        host.playerFor(item.key)?.let { holder.attach(it) }
        holder.loading.visibility = if (video) View.GONE else View.VISIBLE
        holder.job = scope.launch {
            // Thumbnail first (only if nothing is shown yet), then the screen-sized decode.
            if (holder.image.drawable == null) {
                // Skipped if the holder has moved on or the full decode already landed, so a late
                // thumbnail never overwrites it.
                host.thumb(item)?.takeIf { holder.item?.key == item.key && !holder.hasFull }
                    ?.let { holder.image.show(it) }
            }
            if (video) return@launch
            try {
                val full = host.decode(item, host.screenEdge)
                if (holder.item?.key != item.key) return@launch
                holder.loading.visibility = View.GONE
                if (full != null) {
                    holder.hasFull = true
                    holder.image.show(full, keepZoom = true)
                } else {
                    // A null decode is treated as unshowable, not as a retryable failure.
                    holder.showError(host.text(R.string.vw_cannot_show))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling on rebind or recycle is not reported as a load
                // error.
                throw e
            } catch (e: Exception) {
                if (holder.item?.key == item.key) {
                    val msg = e.message ?: host.text(R.string.vw_load_failed)
                    holder.showError("$msg\n${host.text(R.string.vw_tap_to_retry)}")
                }
            }
        }
    }

    override fun onViewRecycled(holder: PageHolder) {
        holder.job?.cancel()
        holder.sharpJob?.cancel()
        holder.playerView.player = null
        holder.image.show(null)
        // Clearing the item makes any result still in flight fail its key check.
        holder.item = null
    }
}
