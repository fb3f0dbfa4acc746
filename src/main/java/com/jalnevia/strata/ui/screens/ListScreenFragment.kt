/*
 * Gives list screens one shared layout. onCreateView inflates it, and onViewCreated then binds the
 * views, applies the subclass's title, empty-state text, icon and filter flag, and attaches the
 * subclass's adapter. It wires pull-to-refresh and the initial load to the subclass's refresh().
 * It watches the view model's loading flag to drive the progress bar and end the swipe spinner.
 * Subclasses call showEmpty once they know whether their data has loaded and is empty.
 */
package com.jalnevia.strata.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.R
import com.jalnevia.strata.ui.StrataViewModel

/**
 * Shared skeleton for list screens: toolbar, filters, summary, empty state,
 * pull-to-refresh, and a progress indicator — bound to the activity-scoped [StrataViewModel].
 * Subclasses supply the adapter, the copy (title/empty strings/icon), and how to (re)load.
 */
abstract class ListScreenFragment : Fragment() {

    /**
     * activityViewModels scopes the instance to the host activity, so every fragment in that
     * activity shares the same loading state.
     */
    protected val viewModel: StrataViewModel by activityViewModels()

    @get:StringRes
    abstract val titleRes: Int

    @get:StringRes
    abstract val emptyTitleRes: Int

    @get:StringRes
    abstract val emptyBodyRes: Int

    /** Adapter for the dataset this screen lists. */
    abstract fun createAdapter(): RecyclerView.Adapter<*>

    /** Reloads this screen's dataset. */
    abstract fun refresh()

    /** Whether the filter chip row is shown. Default: hidden. */
    open val showFilters: Boolean = false

    /** Icon shown in the empty state. */
    @DrawableRes
    open val emptyIconRes: Int = R.drawable.ic_cloud

    /**
     * These are assigned only in onViewCreated, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var toolbar: MaterialToolbar
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var swipeRefresh: SwipeRefreshLayout
    protected lateinit var emptyState: View
    protected lateinit var summary: TextView
    protected lateinit var filters: ChipGroup
    private lateinit var filterScroll: View
    private lateinit var progress: LinearProgressIndicator

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(R.id.toolbar)
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        emptyState = view.findViewById(R.id.emptyState)
        summary = view.findViewById(R.id.summary)
        filters = view.findViewById(R.id.filters)
        filterScroll = view.findViewById(R.id.filterScroll)
        progress = view.findViewById(R.id.progress)

        toolbar.setTitle(titleRes)
        toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }

        // GONE, unlike INVISIBLE, also frees the chip row's space.
        filterScroll.visibility = if (showFilters) View.VISIBLE else View.GONE
        emptyState.findViewById<TextView>(R.id.emptyTitle).setText(emptyTitleRes)
        emptyState.findViewById<TextView>(R.id.emptyBody).setText(emptyBodyRes)
        emptyState.findViewById<ImageView>(R.id.emptyIcon).setImageResource(emptyIconRes)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = createAdapter()

        swipeRefresh.setOnRefreshListener { refresh() }

        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so it
        // never touches unbound views. A true value only shows the bar and leaves the swipe
        // spinner alone, so the spinner appears only from the user's pull.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading) View.VISIBLE else View.INVISIBLE
            if (!loading) swipeRefresh.isRefreshing = false
        }

        // Runs after the observer is registered, so the load's loading changes reach the progress
        // bar.
        refresh()
    }

    /** Shows the empty state instead of [recyclerView] when [loaded] is true and [empty]. */
    protected fun showEmpty(loaded: Boolean?, empty: Boolean) {
        // Only an explicit true counts. For example, loaded = null with empty = true keeps the
        // list showing and the empty state hidden.
        emptyState.visibility = if (loaded == true && empty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (loaded == true && empty) View.INVISIBLE else View.VISIBLE
    }
}
