/*
 * Base screen for backup lists. It binds the shared list layout, fills the toolbar and empty state
 * from resources that subclasses provide, and ties swipe-to-refresh and the progress bar to the
 * view model's busy flag. The view model is scoped to the activity, so sibling screens share its
 * state and messages. Subclasses supply the adapter and a reload that fetches data; reload runs
 * once at the end of view creation and again on each swipe.
 */
package com.jalnevia.strata.ui.backup

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.R

abstract class BackupListFragment : Fragment(R.layout.fragment_list) {
    protected val vm: BackupViewModel by activityViewModels()

    protected lateinit var toolbar: MaterialToolbar
    protected lateinit var summary: TextView
    protected lateinit var list: RecyclerView
    protected lateinit var emptyState: View
    private lateinit var progress: LinearProgressIndicator
    private lateinit var swipe: SwipeRefreshLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(R.id.toolbar)
        summary = view.findViewById(R.id.summary)
        list = view.findViewById(R.id.recyclerView)
        emptyState = view.findViewById(R.id.emptyState)
        progress = view.findViewById(R.id.progress)
        swipe = view.findViewById(R.id.swipeRefresh)
        toolbar.setTitle(titleRes)
        toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        emptyState.findViewById<TextView>(R.id.emptyTitle).setText(emptyTitleRes)
        emptyState.findViewById<TextView>(R.id.emptyBody).setText(emptyBodyRes)
        emptyState.findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_backup)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter()
        swipe.setOnRefreshListener { reload() }
        // Uses INVISIBLE, which keeps the bar's space in the layout, and clears the swipe spinner
        // only once the view model is no longer busy.
        vm.busy.observe(viewLifecycleOwner) {
            progress.visibility = if (it) View.VISIBLE else View.INVISIBLE
            if (!it) swipe.isRefreshing = false
        }
        vm.messages.observe(viewLifecycleOwner) { event ->
            BackupUi.show(this, event, ::onMessage)
        }
        reload()
    }

    protected open fun onMessage(text: String) = BackupUi.snack(this, text)

    /**
     * Before data arrives (hasData false), the list shows and the empty state stays hidden. Only
     * loaded data that is empty shows the empty state, with the list made invisible.
     */
    protected fun showList(hasData: Boolean, empty: Boolean) {
        emptyState.visibility = if (hasData && empty) View.VISIBLE else View.GONE
        list.visibility = if (hasData && empty) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Null or empty text hides the summary line entirely.
     */
    internal fun setSummary(text: String?) {
        summary.text = text
        summary.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    abstract val titleRes: Int
    abstract val emptyTitleRes: Int
    abstract val emptyBodyRes: Int
    abstract fun reload()
    abstract fun adapter(): RecyclerView.Adapter<*>
}
