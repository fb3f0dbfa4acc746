/*
 * Every update goes through render: new links, a new policy, and a changed filter chip. render
 * filters the view model's link list by the current chip, submits the result to the adapter, and
 * refreshes the summary and empty-state text. The chosen filter is the only state kept locally, so
 * switching chips re-renders the last loaded list without reloading. refresh asks the view model
 * to reload links. Row callbacks copy a link's public URL or ask for confirmation before revoking.
 */
package com.jalnevia.strata.ui.screens

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.data.ShareLink
import com.jalnevia.strata.ui.adapters.LinkAdapter

/**
 * Share-link management: a filterable list of share links, with copy and revoke per row.
 */
class LinksFragment : ListScreenFragment() {

    override val titleRes = R.string.links_title
    override val emptyTitleRes = R.string.links_empty_title
    override val emptyBodyRes = R.string.links_empty_body
    override val emptyIconRes = R.drawable.ic_link
    override val showFilters = true

    private val adapter = LinkAdapter(onCopy = ::copy, onRevoke = ::confirmRevoke)
    /**
     * Current chip selection, read by render on every update.
     */
    private var filter = Filter.ALL

    private enum class Filter { ALL, ACTIVE, INACTIVE }

    override fun createAdapter(): RecyclerView.Adapter<*> = adapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the first checked chip counts, and no checked chip means ALL. The list already held
        // by the view model is re-rendered at once.
        filters.setOnCheckedStateChangeListener { _, checked ->
            filter = when (checked.firstOrNull()) {
                R.id.filterActive -> Filter.ACTIVE
                R.id.filterInactive -> Filter.INACTIVE
                else -> Filter.ALL
            }
            render(viewModel.links.value)
        }
        viewModel.links.observe(viewLifecycleOwner) { render(it) }
        // Re-render when the policy changes so the link cap in the summary stays current.
        viewModel.policy.observe(viewLifecycleOwner) { render(viewModel.links.value) }
    }

    override fun refresh() {
        viewModel.loadLinks()
    }

    private fun render(links: List<ShareLink>?) {
        val all = links.orEmpty()
        val shown = when (filter) {
            Filter.ALL -> all
            Filter.ACTIVE -> all.filter(ShareContract::isLive)
            Filter.INACTIVE -> all.filterNot(ShareContract::isLive)
        }
        adapter.submitList(shown)

        // Falls back to 200 when no policy has loaded or the policy gives no per-owner limit.
        val cap = viewModel.policy.value?.links?.per_owner_max ?: 200
        val active = all.count(ShareContract::isLive)
        // A null list means links haven't loaded yet. The summary is hidden then, though its text
        // is still set, with zero counts.
        summary.isVisible = links != null
        summary.text = getString(R.string.links_count, active, all.size, cap)

        // True only when links exist but the filter hides them all. For example, if all 3 links
        // are live, INACTIVE shows none, so the empty view shows the no-match title with a blank
        // body.
        val filtered = links != null && all.isNotEmpty() && shown.isEmpty()
        if (filtered) {
            emptyState.findViewById<TextView>(R.id.emptyTitle).setText(R.string.links_no_match)
            emptyState.findViewById<TextView>(R.id.emptyBody).text = ""
        } else {
            emptyState.findViewById<TextView>(R.id.emptyTitle).setText(emptyTitleRes)
            emptyState.findViewById<TextView>(R.id.emptyBody).setText(emptyBodyRes)
        }
        showEmpty(links != null, empty = shown.isEmpty())
    }

    private fun copy(link: ShareLink) {
        // Copies nothing when the view model returns no URL or the host activity isn't a
        // StrataActivity.
        val url = viewModel.publicUrl(link) ?: return
        (activity as? StrataActivity)?.copyToClipboard(url)
    }

    /**
     * The link is revoked only from the positive button; cancel just dismisses the dialog.
     */
    private fun confirmRevoke(link: ShareLink) {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.revoke_confirm_body)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_revoke) { _, _ -> viewModel.revokeLink(link) }
            .show()
    }
}
