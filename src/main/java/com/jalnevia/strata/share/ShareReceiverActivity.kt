/*
 * Takes files or text shared from other apps, lets the user pick a folder on the signed-in drive,
 * then copies each shared item into a local pending file and queues one upload per item. onCreate
 * parses the intent into a payload and stops early if it is empty or no drive access exists;
 * otherwise it builds the screen. The folder browser lists only directories through DriveFiles and
 * sets the destination when the user confirms. Saving runs stage on the IO dispatcher and finishes
 * the activity once the uploads are queued. The display names are computed once and reused for the
 * remote paths, so uploads carry the names shown on screen.
 */
package com.jalnevia.strata.share

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.FileIcons
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.provider.CollisionPolicy
import com.jalnevia.strata.provider.DocumentIds
import com.jalnevia.strata.provider.DriveAccess
import com.jalnevia.strata.provider.DriveFiles
import com.jalnevia.strata.provider.DriveMime
import com.jalnevia.strata.provider.DriveUploadWorker
import com.jalnevia.strata.util.FileKind

import java.io.File
import java.io.IOException
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareReceiverActivity : AppCompatActivity() {

    private lateinit var progress: LinearProgressIndicator
    private lateinit var destinationText: TextView
    private lateinit var browser: View
    private lateinit var spacer: View
    private lateinit var browsePathText: TextView
    private lateinit var folderAdapter: FolderAdapter
    /**
     * Starts empty and is replaced in onCreate before any other member reads it.
     */
    private var payload = SharedPayload(emptyList(), null, null)
    /**
     * An empty value means the drive root; both renderDestination and the toast in save show the
     * root label in that case.
     */
    private var destination = "Shared to Strata"
    /**
     * Folder currently listed in the browser, with empty meaning root; folder clicks and new
     * folders are joined onto it with DocumentIds.childPath.
     */
    private var browsePath = ""
    /**
     * Holds only the latest listing, so a slower earlier request can be cancelled before it
     * overwrites newer results.
     */
    private var browseJob: Job? = null
    /**
     * Guards against a second tap starting a duplicate set of uploads while one save is in flight.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Parsing comes before any layout work because an empty share finishes the activity
        // without showing the screen.
        payload = parse(intent)
        if (payload.isEmpty) {
            Toast.makeText(this, R.string.share_nothing, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Every exit from this dialog (cancel, open app, back/outside) finishes the activity, so
        // the share screen is never built without drive access.
        if (DriveAccess.current(this) == null) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.share_target_title)
                .setMessage(R.string.share_sign_in_first)
                .setNegativeButton(R.string.action_cancel) { _, _ -> finish() }
                .setPositiveButton(R.string.share_open_app) { _, _ ->
                    startActivity(Intent(this, StrataActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
                .setOnCancelListener { finish() }
                .show()
            return
        }
        setContentView(R.layout.activity_share_receiver)
        // Only the chosen destination survives recreation; the browsed path starts again from
        // root.
        savedInstanceState?.getString(STATE_DESTINATION)?.let { destination = it }

        findViewById<MaterialToolbar>(R.id.shareToolbar).setNavigationOnClickListener { finish() }
        progress = findViewById(R.id.shareProgress)
        destinationText = findViewById(R.id.shareDestination)
        browser = findViewById(R.id.shareBrowser)
        spacer = findViewById(R.id.shareSpacer)
        browsePathText = findViewById(R.id.shareBrowsePath)
        // The click supplies only the folder name, and the full path is built from browsePath at
        // click time.
        folderAdapter = FolderAdapter { name -> browse(DocumentIds.childPath(browsePath, name)) }
        findViewById<RecyclerView>(R.id.shareFolders).apply {
            layoutManager = LinearLayoutManager(this@ShareReceiverActivity)
            adapter = folderAdapter
        }

        // Names are resolved once here and passed to save, so names[index] in stage matches what
        // the user saw.
        val names = displayNames()
        findViewById<TextView>(R.id.shareSummary).text =
            resources.getQuantityString(R.plurals.share_summary, payload.count, payload.count)
        findViewById<TextView>(R.id.shareNames).text = names.joinToString(", ")
        renderDestination()

        findViewById<View>(R.id.shareChange).setOnClickListener { showBrowser(true) }
        findViewById<View>(R.id.shareUp).setOnClickListener {
            // Up does nothing at the root.
            if (browsePath.isNotEmpty()) browse(DocumentIds.parentPath(browsePath))
        }
        findViewById<View>(R.id.shareNewFolder).setOnClickListener { promptNewFolder() }
        findViewById<View>(R.id.shareUseFolder).setOnClickListener {
            // The browsed path becomes the destination as is, so confirming at the root selects
            // the drive root.
            destination = browsePath
            renderDestination()
            showBrowser(false)
        }
        findViewById<View>(R.id.shareSave).setOnClickListener { save(names) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DESTINATION, destination)
    }

    private fun renderDestination() {
        destinationText.text = destination.ifEmpty { getString(R.string.drive_root) }
    }

    private fun showBrowser(show: Boolean) {
        browser.isGone = !show
        // The spacer is shown only while the browser is hidden, so the two take turns filling the
        // space.
        spacer.isVisible = !show
        // Opening the browser always lists the root, not the current destination.
        if (show) browse("")
    }

    private fun browse(path: String) {
        // finish() returns Unit, so this finishes the activity and leaves the method in one
        // expression.
        val drive = DriveAccess.current(this) ?: return finish()
        browsePath = path
        // The path label updates immediately, before the listing arrives.
        browsePathText.text = path.ifEmpty { getString(R.string.drive_root) }
        progress.visibility = View.VISIBLE
        browseJob?.cancel()
        browseJob = lifecycleScope.launch {
            try {
                val folders = DriveFiles(drive).list(path).filter { it.is_dir }
                // If a newer browse cancelled this job while the list was loading, the stale
                // result is dropped here.
                ensureActive()
                folderAdapter.submit(folders)
            } catch (error: IOException) {
                // Clearing the list keeps folders from the previous path from showing under the
                // new path label.
                folderAdapter.submit(emptyList())
                Toast.makeText(this@ShareReceiverActivity, error.message ?: getString(R.string.share_failed), Toast.LENGTH_LONG).show()
            } finally {
                // A cancelled job leaves the indicator alone, because the job that replaced it
                // still owns it.
                if (isActive) progress.visibility = View.INVISIBLE
            }
        }
    }

    private fun promptNewFolder() {
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null)
        view.findViewById<TextInputLayout>(R.id.inputLayout).hint = getString(R.string.drive_new_folder_hint)
        val input = view.findViewById<TextInputEditText>(R.id.input)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.drive_new_folder)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_create) { _, _ ->
                val name = DocumentIds.cleanName(input.text?.toString()) ?: return@setPositiveButton
                val drive = DriveAccess.current(this) ?: return@setPositiveButton
                lifecycleScope.launch {
                    try {
                        DriveFiles(drive).createFolder(DocumentIds.childPath(browsePath, name))
                        // After creating the folder, the browser opens it so the user can pick it
                        // with the use-folder button.
                        browse(DocumentIds.childPath(browsePath, name))
                    } catch (error: IOException) {
                        Toast.makeText(this@ShareReceiverActivity, error.message ?: getString(R.string.share_failed), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    private fun save(names: List<String>) {
        // On success the flag stays set because the activity finishes; only the failure branch
        // clears it.
        if (saving) return
        val drive = DriveAccess.current(this) ?: return finish()
        saving = true
        progress.visibility = View.VISIBLE
        findViewById<View>(R.id.shareSave).isEnabled = false
        val folder = ShareRules.destination(destination)
        lifecycleScope.launch {
            try {
                // Copying content streams and writing files blocks, so staging runs off the main
                // thread.
                val count = withContext(Dispatchers.IO) { stage(drive, folder, names) }
                val target = folder.ifEmpty { getString(R.string.drive_root) }
                Toast.makeText(
                    this@ShareReceiverActivity,
                    resources.getQuantityString(R.plurals.share_queued, count, count, target),
                    Toast.LENGTH_SHORT,
                ).show()
                finish()
            } catch (error: IOException) {
                saving = false
                progress.visibility = View.INVISIBLE
                findViewById<View>(R.id.shareSave).isEnabled = true
                Toast.makeText(
                    this@ShareReceiverActivity,
                    error.message ?: getString(R.string.share_failed),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Copies the shared items into pending files and enqueues one upload each.
     * Returns the number of queued uploads.
     */
    private fun stage(drive: DriveAccess, folder: String, names: List<String>): Int {
        val files = DriveFiles(drive)
        // With no URIs the share is text: it is written as UTF-8 into one pending file named by
        // displayNames, and an absent text gives an empty file.
        if (payload.uris.isEmpty()) {
            val staged = files.newPendingFile()
            staged.writeText(payload.text.orEmpty(), Charsets.UTF_8)
            enqueue(drive, staged, DocumentIds.childPath(folder, names.first()))
            return 1
        }
        var queued = 0
        // When there are several URIs, one that fails is skipped. For example, with three URIs
        // where the second throws SecurityException, its pending file is deleted and 2 is
        // returned. With only one URI, the error is rethrown so save can show it.
        payload.uris.forEachIndexed { index, raw ->
            val staged = files.newPendingFile()
            try {
                copy(Uri.parse(raw), staged)
            } catch (error: IOException) {
                // Removes the partly written pending file so it is never queued.
                staged.delete()
                if (payload.uris.size == 1) throw error
                return@forEachIndexed
            } catch (error: SecurityException) {
                staged.delete()
                if (payload.uris.size == 1) throw IOException(error.message ?: getString(R.string.share_failed))
                return@forEachIndexed
            }
            // Indexing assumes names holds one entry per URI in payload order.
            enqueue(drive, staged, DocumentIds.childPath(folder, names[index]))
            queued += 1
        }
        // Reached when every one of several URIs failed; the user then gets the generic failure
        // toast.
        if (queued == 0) throw IOException(getString(R.string.share_failed))
        return queued
    }

    private fun enqueue(drive: DriveAccess, staged: File, remotePath: String) {
        // Each staged file gets its own request aimed at remotePath with
        // CollisionPolicy.UNIQUE_NAME.
        DriveUploadWorker.enqueue(
            applicationContext,
            drive,
            staged,
            remotePath,
            "",
            CollisionPolicy.UNIQUE_NAME,
            true,
        )
    }

    private fun copy(source: Uri, target: File) {
        // A null stream becomes an IOException, so stage's skip-or-throw handling covers it like a
        // read failure.
        val stream = contentResolver.openInputStream(source)
            ?: throw IOException(getString(R.string.share_failed))
        // Both streams are closed even if the copy throws; the copy uses a 64 KiB buffer.
        stream.use { input -> target.outputStream().use { output -> input.copyTo(output, 64 * 1024) } }
    }

    private fun displayNames(): List<String> {
        if (payload.uris.isEmpty()) {
            // A text share gets a single name built from the subject and the current time.
            return listOf(ShareRules.textFileName(payload.subject, Date()))
        }
        val raw = payload.uris.mapIndexed { index, uri -> nameFor(Uri.parse(uri), index) }
        return ShareRules.uniqueNames(raw)
    }

    private fun nameFor(uri: Uri, index: Int): String {
        var candidate: String? = null
        runCatching {
            // A provider that throws on query is ignored, and the name falls through to the next
            // source.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) candidate = cursor.getString(column)
                }
        }
        // The fallback order is the display name, then the last path segment cut after its final
        // '/' and ':', then a numbered default. For example, segment "primary:Download/a.pdf"
        // yields "a.pdf", and if nothing is usable at index 2 the name is "shared-3".
        val name = DocumentIds.cleanName(candidate)
            ?: DocumentIds.cleanName(uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':'))
            ?: "shared-${index + 1}"
        val (_, ext) = DocumentIds.splitExtension(name)
        // A name that already has an extension is kept; otherwise one is derived from the
        // provider's MIME type through DriveMime, backed by the platform MimeTypeMap.
        if (ext.isNotEmpty()) return name
        val fromMime = contentResolver.getType(uri)?.let {
            DriveMime.extensionFor(it) { mime -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) }
        }
        return if (fromMime != null) "$name.$fromMime" else name
    }

    private fun parse(intent: Intent?): SharedPayload {
        if (intent == null) return SharedPayload(emptyList(), null, null)
        val collected = mutableListOf<String>()
        when (intent.action) {
            // Any other action collects nothing here and relies on the ClipData fallback.
            Intent.ACTION_SEND -> streamExtra(intent)?.let { collected += it.toString() }
            Intent.ACTION_SEND_MULTIPLE -> streamListExtra(intent).forEach { collected += it.toString() }
        }
        // Fall back to the ClipData items when no stream extra was found.
        if (collected.isEmpty()) {
            // Clip items without a URI, such as plain-text items, are skipped.
            intent.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let { collected += it.toString() }
            }
        }
        // Text and subject are read for every action, but stage and displayNames use them only
        // when no URI was collected.
        return SharedPayload(
            uris = ShareRules.distinctUris(collected),
            text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
        )
    }

    private fun streamExtra(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed getter is used; older releases fall back to the untyped call
            // with a cast.
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
        }

    private fun streamListExtra(intent: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            (intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM) ?: emptyList())
                .mapNotNull { it as? Uri }
        }

    /** Lists the folders of the browsed path; a click opens the folder. */
    private class FolderAdapter(private val onOpen: (String) -> Unit) :
        RecyclerView.Adapter<FolderAdapter.Holder>() {

        private var items: List<FileItem> = emptyList()

        fun submit(list: List<FileItem>) {
            items = list
            // The whole list is swapped at once, so every row is redrawn.
            notifyDataSetChanged()
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.name)
            val subtitle: TextView = view.findViewById(R.id.subtitle)
            val more: View = view.findViewById(R.id.more)
            val icon: ImageView = view.findViewById(R.id.icon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
        )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            // Rows here only navigate, so the subtitle and overflow button from the shared item
            // layout are hidden.
            holder.subtitle.isVisible = false
            holder.more.isVisible = false
            FileIcons.apply(holder.icon, FileKind.FOLDER)
            holder.itemView.setOnClickListener { onOpen(item.name) }
        }
    }

    companion object {
        private const val STATE_DESTINATION = "destination"
    }
}
