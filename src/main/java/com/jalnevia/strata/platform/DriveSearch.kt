/*
 * Searches the signed-in drive through two dialogs: a text-input dialog collects a query, and its
 * search button passes the trimmed text on. The search then runs in a coroutine on the activity's
 * lifecycle scope. It keeps hits that are unowned or owned by the session user and that have a
 * usable path, then lists them in a second dialog whose selection goes to onPick. Sign-out, I/O
 * failures and empty results go to onError instead.
 */
package com.jalnevia.strata.platform

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.R
import com.jalnevia.strata.provider.DocumentIds
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.util.Format
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Dialog-driven path search over the signed-in drive.
 */
object DriveSearch {

    /**
     * The cap is applied after filtering, so hits dropped for ownership or bad names do not count
     * toward it.
     */
    private const val MAX_RESULTS = 100

    /**
     * Ask for a query, search the drive, and hand the chosen hit's path to
     * [onPick]. Failures and empty results are reported through [onError].
     */
    fun show(activity: AppCompatActivity, onPick: (String) -> Unit, onError: (String) -> Unit) {
        val field = activity.layoutInflater.inflate(R.layout.dialog_text_input, null)
        field.findViewById<TextInputLayout>(R.id.inputLayout)
            .hint = activity.getString(R.string.platform_search_hint)
        val input = field.findViewById<TextInputEditText>(R.id.input)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.platform_search)
            .setView(field)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.platform_search) { _, _ ->
                run(activity, input.text?.toString().orEmpty().trim(), onPick, onError)
            }
            .show()
        input.requestFocus()
    }

    private fun run(
        activity: AppCompatActivity,
        query: String,
        onPick: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // A query that is empty after trimming closes the dialog without searching or reporting
        // anything.
        if (query.isEmpty()) return
        // With no current drive session, the user is told they are signed out and no search
        // starts.
        val access = DriveAccess.current(activity) ?: run {
            onError(activity.getString(R.string.provider_signed_out))
            return
        }
        activity.lifecycleScope.launch {
            val hits = try {
                val results = access.search.search(query).results.orEmpty()
                // Keep hits owned by the signed-in user or without an owner.
                results
                    .filter { it.owner == null || it.owner == access.session.username }
                    // Turn each name into a document path; names that fail to
                    // normalize or come out empty are dropped.
                    .mapNotNull { hit ->
                        val path = hit.name?.let { name -> runCatching { DocumentIds.normalize(name) }.getOrNull() }
                        path?.takeIf { it.isNotEmpty() }?.let { it to hit }
                    }.take(MAX_RESULTS)
            } catch (e: IOException) {
                // Only IOException is caught here; its message is shown when present, otherwise a
                // generic failure string.
                onError(e.message ?: activity.getString(R.string.platform_search_failed))
                return@launch
            }

            if (hits.isEmpty()) {
                onError(activity.getString(R.string.platform_search_none, query))
                return@launch
            }

            // Each row shows the file name, then on a second line its parent folder and its size.
            // Top-level paths show the drive-root label as the folder, and a missing size shows as
            // zero.
            MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.platform_search_results, query))
                .setItems(hits.map { (path, hit) ->
                    val location = DocumentIds.parentPath(path).ifEmpty { activity.getString(R.string.drive_root) }
                    "${DocumentIds.nameOf(path)}\n$location · ${Format.size(hit.size ?: 0L)}"
                }.toTypedArray()) { _, which ->
                    onPick(hits[which].first)
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
    }
}
