/*
 * Lists recent organize runs and lets the user open a run's folder or undo it. refresh loads the
 * history from the repository on the IO dispatcher, stores it in runs, and render turns each run
 * into a row keyed by its list index. The click and action handlers resolve a row back to its run
 * through that index, so keys are only meaningful against the current runs list. Undo goes through
 * the hosting activity, with refresh passed as the callback.
 */
package com.jalnevia.strata.ui.organize

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.organize.OrganizeRun
import com.jalnevia.strata.organize.OrganizeUnavailableException
import com.jalnevia.strata.ui.backup.BackupRow
import com.jalnevia.strata.ui.backup.BackupRowAdapter
import com.jalnevia.strata.ui.screens.ListScreenFragment
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recent organize runs with the one-tap undo. The undo button shows only while
 * the run can still be undone (`canUndo`).
 */
class OrganizeHistoryFragment : ListScreenFragment() {

  override val titleRes = R.string.org_history_title
  override val emptyTitleRes = R.string.org_history_empty
  override val emptyBodyRes = R.string.org_history_empty_body
  override val emptyIconRes = R.drawable.org_ic_organize

  /**
   * Replaced as a whole on each successful refresh; render must rebuild the rows afterwards,
   * because row keys are indexes into this list.
   */
  private var runs: List<OrganizeRun> = emptyList()

  private val adapter = BackupRowAdapter(
    onClick = { row -> run(row)?.let { (activity as? StrataActivity)?.openDriveFolder(it.path) } },
    onAction = { row ->
      run(row)?.let { if (it.canUndo) undo(it) }
    },
  )

  override fun createAdapter(): RecyclerView.Adapter<*> = adapter

  override fun refresh() {
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        runs = withContext(Dispatchers.IO) {
          StrataRepository(requireContext().applicationContext).organize().history()
        }
        render()
      } catch (error: CancellationException) {
        // Rethrown so that a cancelled load is not handled as a load failure.
        throw error
      } catch (error: OrganizeUnavailableException) {
        summary.setText(R.string.org_unavailable)
        summary.visibility = View.VISIBLE
        // An unavailable organize service shows the message together with the empty state, while
        // an IOException only shows the error and leaves the current rows in place.
        showEmpty(true, true)
      } catch (error: IOException) {
        summary.text = getString(R.string.org_failed, error.message ?: error.javaClass.simpleName)
        summary.visibility = View.VISIBLE
      } finally {
        // Runs on success, on failure and on cancellation, so the swipe spinner is always cleared.
        swipeRefresh.isRefreshing = false
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    summary.visibility = View.GONE
  }

  private fun render() {
    adapter.submit(runs.mapIndexed { index, run ->
      BackupRow(
        key = index.toString(),
        title = title(run),
        subtitle = subtitle(run),
        action = if (run.canUndo) getString(R.string.org_undo) else null,
      )
    })
    summary.visibility = View.GONE
    showEmpty(true, runs.isEmpty())
  }

  /**
   * A non-numeric key or an index beyond runs gives null, so both handlers do nothing for a stale
   * row.
   */
  private fun run(row: BackupRow): OrganizeRun? = row.key.toIntOrNull()?.let { runs.getOrNull(it) }

  private fun title(run: OrganizeRun): String = run.path.ifEmpty { getString(R.string.org_top_folder) }

  private fun subtitle(run: OrganizeRun): String {
    val context = requireContext()
    val pieces = mutableListOf<String>()
    (run.appliedAtMs ?: run.createdAtMs)?.let {
      pieces += DateUtils.getRelativeTimeSpanString(it).toString()
    }
    pieces += resources.getQuantityString(R.plurals.org_done, run.result.applied, run.result.applied)
    // For example, state "undone" always shows the undone text even if canUndo is set, and an
    // undoable run without undoUntilMs falls back to the plain undo label.
    pieces += when {
      run.state == "undone" -> getString(R.string.org_history_undone)
      run.state == "applying" || run.state == "undoing" -> getString(R.string.org_history_working)
      run.canUndo -> run.undoUntilMs?.let {
        getString(
          R.string.org_history_undo_until,
          DateUtils.formatDateTime(context, it, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH),
        )
      } ?: getString(R.string.org_undo)
      else -> ""
    }
    // Drops blank pieces, such as the empty else branch, so no dangling " · " separator appears.
    return pieces.filter { it.isNotBlank() }.joinToString(" · ")
  }

  /**
   * Passes refresh as the callback so the state and undo availability are reloaded.
   */
  private fun undo(run: OrganizeRun) {
    (activity as? StrataActivity)?.undoOrganize(run.runId) { refresh() }
  }

  companion object {
    const val TAG = "organize_history"
  }
}
