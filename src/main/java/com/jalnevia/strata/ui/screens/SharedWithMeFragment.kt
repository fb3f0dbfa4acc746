package com.jalnevia.strata.ui.screens

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.SharedItem
import com.jalnevia.strata.ui.adapters.SharedAdapter

/** Files other people shared with this account. Tap a folder to enter it; tap a file or "..." for its actions. */
class SharedWithMeFragment : ListScreenFragment() {

    override val titleRes = R.string.shared_title
    override val emptyTitleRes = R.string.shared_empty_title
    override val emptyBodyRes = R.string.shared_empty_body
    override val emptyIconRes = R.drawable.ic_folder_shared

    /**
     * The adapter belongs to the fragment instance, not the view, so createAdapter hands back the
     * same list whenever the view is recreated.
     */
    private val adapter = SharedAdapter(::open, ::more)

    override fun createAdapter(): RecyclerView.Adapter<*> = adapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.sharedWithMe.observe(viewLifecycleOwner) { items ->
            adapter.submitList(items ?: emptyList())
            // A null list clears the rows but is reported apart from an empty one: the first
            // argument is false only while the list is null.
            showEmpty(items != null, items.isNullOrEmpty())
        }
    }

    override fun refresh() = viewModel.loadSharedWithMe()

    private fun open(item: SharedItem) {
        if (item.is_dir) {
            // close this screen, then descend into the shared folder
            parentFragmentManager.popBackStack()
            viewModel.openShared(item)
        } else {
            // Tapping a file opens the same actions as the "..." button
            (activity as? StrataActivity)?.showSharedFileActions(item)
        }
    }

    private fun more(item: SharedItem) {
        (activity as? StrataActivity)?.showSharedFileActions(item)
    }
}
