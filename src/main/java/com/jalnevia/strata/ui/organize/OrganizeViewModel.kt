package com.jalnevia.strata.ui.organize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.organize.OrganizeClient
import com.jalnevia.strata.organize.OrganizeOptions
import com.jalnevia.strata.organize.OrganizeReview
import com.jalnevia.strata.organize.OrganizeUnavailableException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one Organize run.
 *
 * The pipeline is server-side, so the run outlives the app: [saved] holds the run id so a run
 * still in flight is re-found on re-entry, and a running off-device Naming pass (which owns a
 * pipeline job) is stopped when the user walks away from review.
 */
class OrganizeViewModel(app: Application, private val saved: SavedStateHandle) :
    AndroidViewModel(app) {

    private val state = MutableLiveData<OrganizeScreen>(OrganizeScreen.Options)
    val screen: LiveData<OrganizeScreen> = state

    private var poll: Job? = null
    private var review: OrganizeReview? = null
    private var collapsed = emptySet<String>()

    private val runId: String? get() = saved.get<String>(KEY_RUN)

    private val planJobId: String? get() = saved.get<String>(KEY_PLAN_JOB)

    /** Start a run, then poll until a plan lands. */
    fun start(options: OrganizeOptions) {
        state.value = OrganizeScreen.Starting
        viewModelScope.launch {
            try {
                val started = withContext(Dispatchers.IO) { client().start(options) }
                saved.set(KEY_RUN, started.runId)
                saved[KEY_PLAN_JOB] = started.jobId
                // The ids are saved before polling starts, so a screen re-created mid-run can
                // re-find the run through resume().
                follow(started.runId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                state.value = failure(e)
            }
        }
    }

    /** Called when the screen appears: re-attach to whatever run is still in flight. */
    fun resume() {
        val id = runId ?: return
        // Any state other than Options means a phase is already shown, so a second poll is not
        // started over it.
        if (state.value !is OrganizeScreen.Options) return  // already in a phase
        follow(id)
    }

    /**
     * Poll the run while it is planning; each new plan is merged into the current review, so the
     * user picks ops against the latest plan seen.
     */
    private fun follow(id: String) {
        // Only one poll runs at a time; starting another cancels the previous one.
        poll?.cancel()
        poll = viewModelScope.launch {
            var failures = 0
            while (isActive) {
                val snap = try {
                    withContext(Dispatchers.IO) { client().snapshot(id) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IOException) {
                    // Up to five network failures are retried; an API error or an unavailable
                    // server ends polling.
                    if (e is StrataApiException || e is OrganizeUnavailableException ||
                        ++failures > 5) {
                        // Once a review is on screen, a failed poll leaves it in place instead of
                        // replacing it with an error.
                        if (review == null) state.value = failure(e)
                        return@launch
                    }
                    delay(3000L)
                    continue
                }
                // Resetting after each success makes the limit five consecutive failures, not five
                // in total.
                failures = 0

                val plan = snap.plan
                // Terminal states are checked before the plan, so a finished run shows its result
                // even when the snapshot still carries a plan.
                if (snap.run.state == "applied" || snap.run.state == "undone") {
                    state.value = OrganizeScreen.Finished(id, snap.run.result)
                    return@launch
                }
                if (snap.run.state == "applying") {
                    // With no job the total is 0, and followApply takes the larger of that and the
                    // job's reported total.
                    followApply(id, snap.job?.total ?: 0)
                    return@launch
                }
                if (plan != null) {
                    val next = review?.withPlan(plan) ?: OrganizeReview.of(plan)
                    review = next
                    state.value = OrganizeScreen.Review(next, collapsed)
                } else if (snap.run.state == "failed") {
                    state.value = OrganizeScreen.Failed(snap.job?.errorMessage, unavailable = false)
                    return@launch
                }
                // Polling ends once planning stops; the last review stays on screen.
                if (!snap.run.planning) return@launch
                delay(1500L)
            }
        }
    }

    fun toggle(opId: String) = update { it.toggle(opId) }
    fun toggleGroup(key: String) = update { it.toggleGroup(key) }
    fun selectAll(on: Boolean) = update { it.selectAll(on) }

    fun toggleCollapsed(key: String) {
        collapsed = if (key in collapsed) collapsed - key else collapsed + key
        // The collapse set lives outside the review, so it survives plans merged in later.
        review?.let { state.value = OrganizeScreen.Review(it, collapsed) }
    }

    private fun update(change: (OrganizeReview) -> OrganizeReview) {
        val current = review ?: return
        val next = change(current)
        review = next
        state.value = OrganizeScreen.Review(next, collapsed)
    }

    /** Apply the selected ops, then poll the work to completion. */
    fun apply() {
        val id = runId ?: return
        val ids = review?.applyIds() ?: return
        if (ids.isEmpty()) return
        // The planning poll would otherwise keep posting Review over the Applying screen.
        poll?.cancel()
        // For example, 12 selected ops show as 0 of 12 until the first progress step arrives.
        state.value = OrganizeScreen.Applying(done = 0, total = ids.size.toLong())
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { client().apply(id, ids) }
                // Clearing the plan job means a later leave() will not try to stop it.
                saved[KEY_PLAN_JOB] = null
                followApply(id, total = ids.size.toLong())
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                state.value = failure(e)
            }
        }
    }

    private suspend fun followApply(id: String, total: Long) {
        val snap = try {
            withContext(Dispatchers.IO) {
                client().follow(id, whileIn = setOf("applying")) { step ->
                    // Publish each poll's progress; `total` is the batch size, used when the job
                    // reports a smaller total.
                    if (step != null) {
                        // This callback runs on the IO dispatcher, so postValue is used instead of
                        // setting value. A step reporting 8 against a batch of 12 shows 12.
                        state.postValue(
                            OrganizeScreen.Applying(step.done, maxOf(step.total, total)),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            state.value = failure(e)
            return
        }
        state.value = OrganizeScreen.Finished(id, snap.run.result)
    }

    /**
     * Leaving review (back/discard) while an off-device Naming pass runs: stop its pipeline job
     * and forget it.
     */
    fun leave() {
        val planJob = planJobId ?: return
        // A Naming pass is only stopped from the Review screen.
        if (state.value !is OrganizeScreen.Review) return
        val plan = review?.plan ?: return
        if (plan.scriber?.working != true) return
        // Cleared before the stop is sent, so a repeated leave() does not send it twice.
        saved[KEY_PLAN_JOB] = null
        // Fire-and-forget the stop; the viewModelScope may already be cancelled, so use an
        // unbound one, and don't let a missing client block leaving.
        runCatching { client() }.getOrNull()?.let { stopper ->
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                runCatching { stopper.stop(planJob) }
            }
        }
    }

    private fun failure(e: IOException) =
        OrganizeScreen.Failed(e.message, unavailable = e is OrganizeUnavailableException)

    private fun client(): OrganizeClient =
        StrataRepository(getApplication()).organize()

    companion object {
        private const val KEY_PLAN_JOB = "organize_plan_job"
        private const val KEY_RUN = "organize_run_id"
    }
}
