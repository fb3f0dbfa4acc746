/*
 * Runs one folder-organize flow in a single fragment, showing or hiding panes according to the
 * OrganizeScreen state that OrganizeViewModel publishes. The start button builds OrganizeOptions
 * from the switches and the instruction field and hands them to the model. From then on, every
 * state change reaches the screen only through render: Starting, Review, Applying, then Finished
 * or Failed. Review rows and selection live in the model, and the adapter's callbacks call the
 * model's methods directly. The observer is attached before resume(), so whatever state the model
 * already holds is drawn at once.
 */
package com.jalnevia.strata.ui.organize

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.organize.OrganizeOptions
import com.jalnevia.strata.organize.ScriberProgress

/**
 * "Organize this folder": the options screen, the review of every planned change, and
 * applying the selected ones.
 *
 * Back abandons the run unless its changes are already being applied.
 */
class OrganizeFragment : Fragment() {
    /**
     * newInstance keeps the folder path in the fragment arguments, so it survives the fragment
     * being recreated.
     */
    companion object {
        const val TAG = "organize"
        private const val ARG_PATH = "path"

        fun newInstance(path: String): OrganizeFragment = OrganizeFragment().apply {
            arguments = Bundle().apply { putString(ARG_PATH, path) }
        }
    }

    /**
     * Read from the arguments on every access, giving an empty string when the argument is
     * missing. scopeName takes the last segment: "docs/photos" gives "photos", while "" or a path
     * ending in '/' falls back to the top-folder label.
     */
    private val path: String get() = requireArguments().getString(ARG_PATH) ?: ""

    /** Name of the folder being organized, or the top-folder label for the root. */
    private val scopeName: String
        get() = path.substringAfterLast('/').ifEmpty { getString(R.string.org_top_folder) }

    /**
     * The model is scoped by viewModels(), so a rotation keeps the run and its screen state, and
     * only the views are rebuilt.
     */
    private val model: OrganizeViewModel by viewModels()

    /**
     * Built in onViewCreated because its callbacks point at the model.
     */
    private lateinit var adapter: OrganizeAdapter

    /**
     * Assigned in onViewCreated and replaced every time the view is recreated.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var progress: LinearProgressIndicator
    private lateinit var optionsPane: View
    private lateinit var reviewPane: View
    private lateinit var busyPane: View
    private lateinit var busyText: TextView
    private lateinit var emptyState: View
    private lateinit var scriberText: TextView
    private lateinit var scriberNote: TextView
    private lateinit var scriberProgress: LinearProgressIndicator
    private lateinit var summaryText: TextView
    private lateinit var detailText: TextView
    private lateinit var applyButton: MaterialButton
    private lateinit var selectToggle: MaterialButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.org_fragment_organize, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(R.id.toolbar)
        progress = view.findViewById(R.id.progress)
        optionsPane = view.findViewById(R.id.optionsPane)
        reviewPane = view.findViewById(R.id.reviewPane)
        busyPane = view.findViewById(R.id.busyPane)
        busyText = view.findViewById(R.id.busyText)
        emptyState = view.findViewById(R.id.emptyState)
        scriberText = view.findViewById(R.id.scriberText)
        scriberNote = view.findViewById(R.id.scriberNote)
        scriberProgress = view.findViewById(R.id.scriberProgress)
        summaryText = view.findViewById(R.id.summaryText)
        detailText = view.findViewById(R.id.detailText)
        applyButton = view.findViewById(R.id.applyButton)
        selectToggle = view.findViewById(R.id.selectToggle)

        toolbar.title = getString(R.string.org_title_folder, scopeName)
        toolbar.setNavigationOnClickListener { close() }
        // Bound to viewLifecycleOwner, so it is removed with the view. Both system back and the
        // toolbar arrow go through close(), so both respect the block while changes are being
        // applied.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { close() }

        // Options screen wiring.
        val optSort = view.findViewById<MaterialSwitch>(R.id.optSort)
        val optRename = view.findViewById<MaterialSwitch>(R.id.optRename)
        val optDuplicates = view.findViewById<MaterialSwitch>(R.id.optDuplicates)
        val optRecursive = view.findViewById<MaterialSwitch>(R.id.optRecursive)
        val instruction = view.findViewById<TextInputEditText>(R.id.instructionInput)
        view.findViewById<View>(R.id.startButton).setOnClickListener {
            val options = OrganizeOptions(
                path = path,
                recursive = optRecursive.isChecked,
                sort = optSort.isChecked,
                rename = optRename.isChecked,
                duplicates = optDuplicates.isChecked,
                instruction = instruction.text?.toString().orEmpty(),
            )
            // When no option asks for any work, a snackbar is shown and nothing starts.
            if (!options.asksForSomething) {
                Snackbar.make(view, R.string.org_choose_something, Snackbar.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // From here the model drives the screen, and the options pane is hidden as soon as the
            // state leaves Options.
            model.start(options)
        }

        // Review screen wiring.
        adapter = OrganizeAdapter(
            onToggle = model::toggle,
            onToggleGroup = model::toggleGroup,
            onCollapse = model::toggleCollapsed,
            scopeName = { scopeName },
        )
        // Rows are submitted as complete lists from renderReview, and collapse and selection
        // changes arrive the same way.
        val list = view.findViewById<RecyclerView>(R.id.reviewList)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // With no item animator, rows redraw in place when selection or collapse changes instead
        // of animating.
        list.itemAnimator = null
        applyButton.setOnClickListener { model.apply() }

        // Observing before resume() lets the first state that resume() produces be rendered.
        model.screen.observe(viewLifecycleOwner) { render(it) }
        model.resume()
    }

    /**
     * Every visibility is reset on each call, so a pane left over from an earlier state never
     * stays on screen.
     */
    private fun render(screen: OrganizeScreen) {
        optionsPane.isVisible = screen is OrganizeScreen.Options
        // A Review with no ops keeps this pane hidden, and renderReview shows the empty state in
        // its place.
        reviewPane.isVisible = screen is OrganizeScreen.Review && screen.review.plan.ops.isNotEmpty()
        busyPane.isVisible = screen is OrganizeScreen.Starting || screen is OrganizeScreen.Applying
        // Invisible rather than gone, so the layout does not shift when the bar appears during
        // Starting.
        progress.isInvisible = screen !is OrganizeScreen.Starting
        emptyState.isVisible = false

        when (screen) {
            is OrganizeScreen.Options -> Unit
            is OrganizeScreen.Starting -> busyText.setText(R.string.org_starting)
            is OrganizeScreen.Review -> renderReview(screen)
            is OrganizeScreen.Applying -> busyText.text = if (screen.total > 0) {
                // done is capped at total: with done 12 and total 10, both arguments are 10. With
                // total 0, the plain text without counts is used.
                getString(R.string.org_applying_count, screen.done.coerceAtMost(screen.total).toInt(), screen.total.toInt())
            } else {
                getString(R.string.org_applying)
            }
            is OrganizeScreen.Finished -> {
                (activity as? StrataActivity)?.onOrganized(screen.runId, screen.result, path)
                parentFragmentManager.popBackStack()
            }
            is OrganizeScreen.Failed -> {
                // An unavailable failure uses fixed text. Otherwise the message is formatted in,
                // or an empty string when it is null.
                val text = if (screen.unavailable) {
                    getString(R.string.org_unavailable)
                } else {
                    getString(R.string.org_failed, screen.message ?: "")
                }
                // The same text appears in the empty state and in a long snackbar.
                showEmpty(text, body = null)
                view?.let { Snackbar.make(it, text, Snackbar.LENGTH_LONG).show() }
            }
        }
    }

    private fun renderReview(screen: OrganizeScreen.Review) {
        val review = screen.review
        val plan = review.plan

        // Scriber status line, notes and progress.
        scriberText.text = scriberLine(plan.scriber)
        // Zero, one or two notes, joined line by line. The note view is hidden when there are
        // none.
        val notes = buildList {
            if (plan.scriber.working) add(getString(R.string.org_apply_while_working))
            if (plan.notConsidered > 0) add(getString(R.string.org_not_considered, plan.notConsidered))
        }
        scriberNote.text = notes.joinToString("\n")
        scriberNote.isVisible = notes.isNotEmpty()
        scriberProgress.isVisible = plan.scriber.working
        if (plan.scriber.working) {
            // Indeterminate until the first item is reviewed. The total > 0 check prevents
            // division by zero, and the division truncates: 5 of 12 gives 41.
            scriberProgress.isIndeterminate = plan.scriber.reviewed == 0
            if (plan.scriber.total > 0) {
                scriberProgress.setProgressCompat(plan.scriber.reviewed * 100 / plan.scriber.total, true)
            }
        }

        // The status line and notes stay visible above the empty state, so the scriber's progress
        // still shows.
        if (plan.ops.isEmpty()) {
            // Nothing to apply.
            showEmpty(getString(R.string.org_nothing), getString(R.string.org_nothing_body))
            return
        }

        val counts = review.counts
        summaryText.text = resources.getQuantityString(R.plurals.org_summary, counts.changes, counts.changes)
        detailText.text = getString(
            R.string.org_summary_detail,
            counts.moves, counts.renames, counts.duplicates,
        )
        applyButton.text = resources.getQuantityString(R.plurals.org_apply, counts.changes, counts.changes)
        // Labels use plural resources keyed by the change count, and apply is disabled at zero.
        applyButton.isEnabled = counts.changes > 0

        // One button, two states: select all / select none.
        val allSelected = plan.ops.all { it.isTrash || review.isSelected(it) }
        selectToggle.setText(if (allSelected) R.string.org_select_none else R.string.org_select_all)
        // The listener is bound again on every render and captures this render's allSelected, so a
        // tap flips the current state.
        selectToggle.setOnClickListener { model.selectAll(!allSelected) }

        // The collapse state comes from the screen, so collapsed groups stay collapsed across
        // renders.
        adapter.submitList(review.rows(screen.collapsed))
    }

    /**
     * Maps the scriber's state string to a label, with "partial" and "stopped" sharing one.
     * Unknown states show the scriber's own message, or the generic unavailable text.
     */
    private fun scriberLine(scriber: ScriberProgress): String = when (scriber.state) {
        "working" -> getString(R.string.org_scriber_working, scriber.reviewed, scriber.total)
        "partial", "stopped" -> getString(R.string.org_scriber_partial, scriber.reviewed, scriber.total)
        "done" -> getString(R.string.org_scriber_done)
        "off" -> getString(R.string.org_scriber_off)
        "waiting" -> getString(R.string.org_scriber_waiting)
        "skipped" -> getString(R.string.org_scriber_skipped)
        else -> scriber.message ?: getString(R.string.org_scriber_unavailable)
    }

    /**
     * A null body hides the body line entirely, while an empty string would leave it visible.
     */
    private fun showEmpty(title: String, body: String?) {
        reviewPane.isVisible = false
        emptyState.isVisible = true
        emptyState.findViewById<TextView>(R.id.emptyTitle).text = title
        emptyState.findViewById<TextView>(R.id.emptyBody).apply {
            text = body.orEmpty()
            isVisible = body != null
        }
        emptyState.findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.org_ic_organize)
    }

    /**
     * Returning here makes both back and the toolbar arrow do nothing until applying ends.
     */
    private fun close() {
        // Leaving is blocked while changes are being applied.
        if (model.screen.value is OrganizeScreen.Applying) return
        parentFragmentManager.popBackStack()
    }

    override fun onDestroy() {
        // Only a real leave abandons the run, not a configuration change.
        if (isRemoving && activity?.isChangingConfigurations != true) model.leave()
        super.onDestroy()
    }
}
