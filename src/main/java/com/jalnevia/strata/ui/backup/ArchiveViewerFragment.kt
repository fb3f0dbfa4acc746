/*
 * Shows a restored archive file as a read-only list, either the call log or the message threads
 * depending on the set argument, and lets the user share one thread's text or the whole file.
 * reload reads the file on the IO dispatcher, decodes it on Default through ArchiveViewer, maps
 * the results into BackupRow entries for the adapter, and then calls showList. The decoded lists
 * stay in fields so that onRow can find a tapped thread by its row key. exportFile copies the
 * archive into the cache and shares it through a FileProvider content URI.
 */
package com.jalnevia.strata.ui.backup

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R
import com.jalnevia.strata.restore.ArchiveViewer
import com.jalnevia.strata.restore.CallKind
import com.jalnevia.strata.restore.CallRow
import com.jalnevia.strata.restore.MessageThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Read-only view of a restored archive: the message threads or the call log,
 * decoded from an archive file.
 *
 * The file is read on a background thread; the decoding happens in
 * [com.jalnevia.strata.restore.ArchiveViewer].
 */
class ArchiveViewerFragment : BackupListFragment() {

    /**
     * Every row tap goes to onRow, which only acts on message threads.
     */
    private val adapter = BackupRowAdapter(::onRow)

    /** What is shown; the threads also back the detail dialog. */
    private var threads: List<MessageThread> = emptyList()
    /**
     * Holds the decoded call rows only so the list can be built from them; taps on call rows never
     * read this field.
     */
    private var calls: List<CallRow> = emptyList()

    /**
     * When the argument is missing, this falls back to "messages". Any value other than "calls"
     * shows threads.
     */
    private val kind: String get() = requireArguments().getString(ARG_SET) ?: "messages"

    override val titleRes: Int
        get() = if (kind == "calls") R.string.restore_calls_title
        else R.string.restore_messages_title

    override val emptyTitleRes: Int get() = R.string.restore_archive_empty_title
    override val emptyBodyRes: Int get() = R.string.restore_archive_empty_body

    override fun adapter(): RecyclerView.Adapter<*> = adapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Toolbar action that exports the whole archive file.
        toolbar.menu.add(R.string.restore_archive_export).apply {
            setIcon(R.drawable.ic_share)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        toolbar.setOnMenuItemClickListener { exportFile(); true }
    }

    /**
     * A missing path or an unreadable file becomes an empty string, not an exception. That string
     * still goes through the normal decode and display path.
     */
    override fun reload() {
        val path = requireArguments().getString(ARG_PATH).orEmpty()
        // This runs in the view lifecycle scope, so the work is cancelled if the view is destroyed
        // before the file is read or decoded.
        viewLifecycleOwner.lifecycleScope.launch {
            val json = withContext(Dispatchers.IO) {
                runCatching { File(path).readText() }.getOrDefault("")
            }
            if (kind == "calls") {
                calls = withContext(Dispatchers.Default) { ArchiveViewer.calls(json) }
                // Call rows use their list index as the key, so the first call has the key "0".
                adapter.submit(calls.mapIndexed { i, call ->
                    BackupRow(i.toString(), call.name ?: call.number, callLine(call))
                })
                setSummary(getString(R.string.restore_calls_note))
                showList(true, calls.isEmpty())
            } else {
                threads = withContext(Dispatchers.Default) { ArchiveViewer.threads(json) }
                // Thread rows use threadId as the key, which is exactly what onRow matches on.
                adapter.submit(threads.map { t ->
                    BackupRow(
                        t.threadId,
                        t.address.ifEmpty { getString(R.string.restore_messages_unknown) },
                        "${date(t.lastMs)} · ${t.snippet}",
                    )
                })
                setSummary(getString(R.string.restore_messages_note))
                showList(true, threads.isEmpty())
            }
        }
    }

    /**
     * Formats a date with time and an abbreviated month. This function is also passed to
     * ArchiveViewer.threadText to format each message.
     */
    fun date(millis: Long): String =
        DateUtils.formatDateTime(requireContext(), millis,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH)

    private fun callLine(call: CallRow): String {
        val label = getString(
            when (call.kind) {
                CallKind.INCOMING -> R.string.restore_call_incoming
                CallKind.OUTGOING -> R.string.restore_call_outgoing
                CallKind.MISSED -> R.string.restore_call_missed
                CallKind.REJECTED -> R.string.restore_call_rejected
                CallKind.BLOCKED -> R.string.restore_call_blocked
                CallKind.VOICEMAIL -> R.string.restore_call_voicemail
                CallKind.OTHER -> R.string.restore_call_other
            }
        )
        // When a name exists, the name is the row title, so the number is added to the line.
        // Without a name, the number is already the title and is left out here.
        val who = if (call.name != null) " · ${call.number}" else ""
        // Formats the duration from seconds, so 65 becomes "01:05".
        val length = DateUtils.formatElapsedTime(call.durationS)
        return "$label$who · ${date(call.dateMs)} · $length"
    }

    fun onRow(row: BackupRow) {
        // Call rows have no detail dialog.
        if (kind == "calls") return
        // If no loaded thread has this key, the tap does nothing.
        val thread = threads.firstOrNull { it.threadId == row.key } ?: return
        val text = ArchiveViewer.threadText(thread, ::date)
        // The whole thread, with a way to share it.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(thread.address.ifEmpty { getString(R.string.restore_messages_unknown) })
            .setMessage(text)
            .setNegativeButton(android.R.string.ok, null)
            .setPositiveButton(R.string.restore_archive_export) { _, _ -> share(text) }
            .show()
    }

    private fun share(text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // Any exception from starting the chooser is dropped, so a failed share leaves the dialog
        // flow unaffected.
        runCatching {
            startActivity(Intent.createChooser(intent, getString(R.string.restore_archive_export)))
        }
    }

    /** Shares a copy of the whole archive file. */
    private fun exportFile() {
        val source = File(requireArguments().getString(ARG_PATH).orEmpty())
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // Copy into the cache directory so the FileProvider can share it.
            val shared = withContext(Dispatchers.IO) {
                runCatching {
                    val dir = File(context.cacheDir, "strata_restore").apply { mkdirs() }
                    // Drop everything up to the first '-' in the file name.
                    val name = source.name.substringAfter('-')
                    val file = File(dir, name)
                    // Overwriting lets repeated exports of the same archive replace the earlier
                    // copy.
                    source.copyTo(file, overwrite = true)
                    file
                }.getOrNull()
            } ?: return@launch
            // getUriForFile throws if no provider registered with this authority covers the
            // strata_restore cache directory.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.files", shared
            )
            // The read grant lets the receiving app open the content URI without any storage
            // permission.
            val intent = Intent(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching {
                startActivity(Intent.createChooser(intent, getString(R.string.restore_archive_export)))
            }
        }
    }

    companion object {
        private const val ARG_SET = "set"
        private const val ARG_PATH = "path"

        /**
         * The set value "calls" selects the call log; archivePath is the file that both reload and
         * exportFile read.
         */
        fun newInstance(set: String, archivePath: String) = ArchiveViewerFragment().apply {
            arguments = bundleOf(ARG_SET to set, ARG_PATH to archivePath)
        }
    }
}
