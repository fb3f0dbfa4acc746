/*
 * Shows a read-only preview of one cached file and offers download, share and open-with actions
 * for it. The fragment reads its name, local path, remote path and optional owner from the
 * arguments that newInstance writes. Toolbar actions go to the hosting StrataActivity when the
 * host is one. render picks a single view to reveal based on FileKind: monospaced text, Markwon
 * markdown, a downsampled bitmap, or a message panel filled by showMessage. Posture updates from
 * the activity re-run TableTopSplitter for as long as the view lifecycle lasts.
 */
package com.jalnevia.strata.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.appbar.MaterialToolbar
import com.jalnevia.strata.FileIcons
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.DownloadSink
import com.jalnevia.strata.platform.TableTopSplitter
import com.jalnevia.strata.ui.StrataViewModel
import com.jalnevia.strata.util.FileKind
import io.noties.markwon.Markwon
import java.io.File
import kotlin.io.readText
import kotlin.text.Charsets

/**
 * Full-screen preview for one cached file: text, markdown and images render
 * in-app; anything else shows a message. "Open with" hands the file to
 * [Intent.ACTION_VIEW] behind a chooser.
 */
class PreviewFragment : Fragment() {

    /**
     * activityViewModels scopes this to the activity, so messages posted here go to the same
     * instance the activity and its other fragments see.
     */
    private val viewModel: StrataViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_preview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws if the fragment was built without a Bundle, so create it through
        // newInstance; a missing key falls back to an empty string.
        val name = requireArguments().getString(ARG_NAME) ?: ""
        val file = File(requireArguments().getString(ARG_FILE) ?: "")
        val remotePath = requireArguments().getString(ARG_REMOTE) ?: ""
        // Owner stays nullable: null is the case where sharing is allowed, both in the menu branch
        // below and in the share item's visibility.
        val owner = requireArguments().getString(ARG_OWNER)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = name
        toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        // Known items fall through to the true at the end, which marks them handled; unknown ids
        // return false so the toolbar reports them as not handled.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menuDownload -> {
                    (activity as? StrataActivity)?.requestDownload(remotePath, owner)
                }
                R.id.menuOpenWith -> openWith(file, name)
                R.id.menuShare -> when (owner) {
                    // Only the owner may share; anyone else gets a message instead.
                    null -> (activity as? StrataActivity)?.showShareSheet(remotePath, isFolder = false)
                    else -> viewModel.message("Only the owner can share this file")
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        // Keeps the share item's visibility in step with the owner check in the click handler.
        toolbar.menu.findItem(R.id.menuShare).isVisible = owner == null

        // Let the splitter lay out the content and toolbar for the current posture.
        val content = view.findViewById<View>(R.id.imageView).parent as View
        (activity as? StrataActivity)?.posture?.observe(viewLifecycleOwner) { posture ->
            TableTopSplitter.apply(view as ViewGroup, content, toolbar, posture)
        }

        render(view, file, name)
    }

    private fun render(view: View, file: File, name: String) {
        val textScroll = view.findViewById<View>(R.id.textScroll)
        val textView = view.findViewById<TextView>(R.id.textView)
        val markdownScroll = view.findViewById<View>(R.id.markdownScroll)
        val markdownView = view.findViewById<TextView>(R.id.markdownView)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val message = view.findViewById<View>(R.id.message)
        val kind = FileKind.of(name, isDir = false)

        // The path may be missing or may name a directory, so this is checked before any read or
        // decode is attempted.
        if (!file.isFile) {
            showMessage(message, name, kind, getString(R.string.preview_not_supported))
            return
        }
        when (kind) {
            FileKind.TEXT, FileKind.MARKDOWN -> {
                // MAX_TEXT_BYTES is 2 * 1024 * 1024 = 2,097,152 bytes. The check uses the byte
                // length because readText loads the whole file into one string.
                if (file.length() > MAX_TEXT_BYTES) {
                    showMessage(message, name, kind, getString(R.string.preview_too_large))
                    return
                }
                val content = file.readText(Charsets.UTF_8)
                if (kind == FileKind.MARKDOWN) {
                    markdownScroll.isVisible = true
                    // A new Markwon instance is created on each render call.
                    Markwon.create(requireContext()).setMarkdown(markdownView, content)
                } else {
                    textScroll.isVisible = true
                    textView.typeface = Typeface.MONOSPACE
                    textView.text = content
                }
            }
            FileKind.IMAGE -> {
                val bitmap = decodeSampled(file)
                if (bitmap == null) {
                    showMessage(message, name, kind, getString(R.string.preview_not_supported))
                    return
                }
                imageView.isVisible = true
                imageView.setImageBitmap(bitmap)
            }
            else -> showMessage(message, name, kind, getString(R.string.preview_not_supported))
        }
    }

    /**
     * The panel reuses the file name as its title, and FileIcons picks the icon from the same kind
     * that chose this branch.
     */
    private fun showMessage(view: View, name: String, kind: FileKind, text: String) {
        view.isVisible = true
        view.findViewById<TextView>(R.id.emptyTitle).text = name
        view.findViewById<TextView>(R.id.emptyBody).text = text
        FileIcons.apply(view.findViewById(R.id.emptyIcon), kind)
    }

    /** Decode with inSampleSize so a huge photo can't OOM the UI. */
    private fun decodeSampled(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A bounds-only decode returns no bitmap and only fills the dimensions; non-positive
        // values mean the file could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample until both edges fit within MAX_IMAGE_EDGE. For example, with
        // 6000x4000: 6000/2 = 3000 is still above 2048, and 6000/4 = 1500 fits, so the sample is 4
        // and the result is about 1500x1000.
        while (bounds.outWidth / sample > MAX_IMAGE_EDGE || bounds.outHeight / sample > MAX_IMAGE_EDGE) {
            sample *= 2
        }
        // This full decode can still return null, and render treats that the same as an
        // unsupported file.
        return BitmapFactory.decodeFile(
            file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    private fun openWith(file: File, name: String) {
        // The authority must match a FileProvider registered for the app, and the file must lie
        // under its configured paths. Otherwise getUriForFile throws here, before the runCatching
        // below.
        val uri = FileProvider.getUriForFile(
            requireContext(), "com.jalnevia.strata.files", file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, DownloadSink.mimeTypeFor(name))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any failure to start the chooser becomes an error message instead of a crash.
        runCatching { startActivity(Intent.createChooser(intent, name)) }.onFailure {
            viewModel.message("No app can open $name", isError = true)
        }
    }

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_FILE = "file"
        private const val ARG_REMOTE = "remote"
        private const val ARG_OWNER = "owner"
        private const val MAX_TEXT_BYTES = 2 * 1024 * 1024L
        private const val MAX_IMAGE_EDGE = 2048

        /**
         * Writes the same keys that onViewCreated reads. The File is stored as its absolute path
         * and rebuilt with File(...) there.
         */
        fun newInstance(
            name: String, file: File, remotePath: String, owner: String?,
        ) = PreviewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_NAME, name)
                putString(ARG_FILE, file.absolutePath)
                putString(ARG_REMOTE, remotePath)
                putString(ARG_OWNER, owner)
            }
        }
    }
}
