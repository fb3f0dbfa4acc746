package com.jalnevia.strata.ui.backup

import android.app.Activity
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.jalnevia.strata.backup.DeleteStep
import com.jalnevia.strata.backup.FreeCandidate
import com.jalnevia.strata.backup.FreeUpSpace
import com.jalnevia.strata.backup.KeepSpaceFree

import kotlinx.coroutines.launch

/**
 * The "Free up space" flow behind the keep-space-free prompt.
 *
 * It plans the deletable local copies with [KeepSpaceFree], deletes them, and
 * handles the system's confirmation dialog when one is needed. It finishes as
 * soon as there is nothing left to do.
 */
class FreeUpActivity : ComponentActivity() {
    /** The tool from [KeepSpaceFree.tool], set once the plan is non-empty. */
    private var tool: FreeUpSpace? = null

    /** The items still awaiting the system's confirmation. */
    private var pending: List<FreeCandidate> = emptyList()

    /**
     * Registered as a field so it exists before the activity starts, which the result API
     * requires.
     */
    private val confirm = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        lifecycleScope.launch {
            val current = tool
            if (current != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later, hand the confirmed set back to the tool
                // whatever the result code.
                val result = current.confirmed(pending, "auto") as DeleteStep.Done
                // Only report when at least one item was actually freed.
                if (result.freed > 0) {
                    KeepSpaceFree.notifyFreed(this@FreeUpActivity, result.bytes)
                }
                // On R and later one confirmation covers the whole set, so nothing further is
                // stepped.
                return@launch finish()
            }
            // Below R, go on with the remaining items only if the user approved.
            if (current != null && it.resultCode == Activity.RESULT_OK) step(current, pending) else finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen answers the keep-space-free prompt, so drop the pending one.
        KeepSpaceFree.cancelAsk(this)

        lifecycleScope.launch {
            // Plan first; finish without asking if there is nothing to free or
            // no tool to free it with.
            val free = KeepSpaceFree(this@FreeUpActivity)
            // A failed plan counts as empty, so the screen just finishes.
            val plan = runCatching { free.plan().first }.getOrNull().orEmpty()
            val scoped = if (plan.isNotEmpty()) free.tool() else null
            if (scoped == null) return@launch finish()
            // Kept so the confirmation callback, which runs after the dialog, can reach the same
            // tool.
            tool = scoped
            step(scoped, plan)
        }
    }

    /** Delete [remaining], or await the system's confirmation when it asks for one. */
    private suspend fun step(tool: FreeUpSpace, remaining: List<FreeCandidate>) {
        // A thrown failure becomes null and ends the flow below.
        val step = runCatching { tool.delete(remaining, "auto") }.getOrNull()
        when (step) {
            is DeleteStep.NeedsConfirmation -> {
                // Saved because the result callback only gets the result code, not which items
                // were waiting.
                pending = step.remaining
                confirm.launch(IntentSenderRequest.Builder(step.sender).build())
            }
            is DeleteStep.Done -> {
                if (step.freed > 0) KeepSpaceFree.notifyFreed(this, step.bytes)
                finish()
            }
            // The delete failed; nothing more to do here.
            null -> finish()
        }
    }
}
