/*
 * Shows a bottom sheet that cuts the tapped subject out of a photo and lets the user copy it, save
 * it as a sticker or share it. The `of` factory fills the photo, tap point and name fields before
 * the view exists. The view then dims the photo, waits for `Subjects.finder` to become ready and
 * calls `CopySubject.cut`. A successful result is stored in `subject`, which all three button
 * handlers read, so taps before then do nothing. All work runs in coroutines tied to the view
 * lifecycle, and outcomes are reported through the status text.
 */
package com.jalnevia.strata.ui.subject

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.jalnevia.strata.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The cutout sheet — find what was tapped, lift it free, and offer three places it can go:
 * the clipboard, the sticker library, or a share target.
 *
 * The work itself happens in [SubjectFinder] / [CopySubject].
 */
class SubjectSheet : BottomSheetDialogFragment() {

    /** The frame the cut-out is taken from. */
    private var photo: Bitmap? = null
    /**
     * Tap position passed to `cut`; in this class it is set only by `of`.
     */
    private var touchX = 0f
    private var touchY = 0f

    /** The cut-out, once it has been found. */
    private var subject: Bitmap? = null

    /** Base name for saved cut-outs: the photo's file name without extension, plus "_subject". */
    var name: String = "subject"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.sj_sheet_subject, container, false)

    override fun onViewCreated(view: View, state: Bundle?) {
        val stage = view.findViewById<View>(R.id.sjStage)
        // Passes 8 dp converted to pixels, for example 16 px at density 2.0, so the drawable
        // scales with the screen.
        stage.background = CheckerDrawable(8f * resources.displayMetrics.density)

        val imageView = view.findViewById<ImageView>(R.id.sjImage)
        val status = view.findViewById<TextView>(R.id.sjStatus)
        val busy = view.findViewById<CircularProgressIndicator>(R.id.sjBusy)
        val actions = view.findViewById<View>(R.id.sjActions)
        val copy = view.findViewById<MaterialButton>(R.id.sjCopy)
        val sticker = view.findViewById<MaterialButton>(R.id.sjSticker)
        val share = view.findViewById<MaterialButton>(R.id.sjShare)

        // The fields are plain properties, not arguments. A sheet recreated through the default
        // constructor has a null photo and closes itself here, before any work starts.
        val photo = this.photo ?: return dismissAllowingStateLoss()
        val cutter = CopySubject(requireContext())

        // While searching, the actions stay hidden and the photo shows at 35% opacity behind the
        // status text.
        actions.visibility = View.GONE
        status.setText(R.string.sj_finding)
        imageView.setImageBitmap(photo)
        imageView.alpha = 0.35f

        viewLifecycleOwner.lifecycleScope.launch {
            val found = try {
                // The callback turns each progress state into status text. If `ready` returns
                // false, `found` becomes null and the last progress message stays on screen.
                val ready = Subjects.finder.ready(requireContext()) { state ->
                    // Only update while the fragment still has its view.
                    if (this@SubjectSheet.view != null) status.setText(SubjectText.of(view.context, state))
                }
                if (ready) cutter.cut(photo, touchX, touchY) else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: SubjectUnavailableException) {
                status.setText(SubjectText.refusal(requireContext(), e.kind))
                null
            } catch (_: Throwable) {
                status.setText(SubjectText.refusal(requireContext(), SubjectUnavailableException.Kind.FAILED))
                null
            }
            // The spinner is hidden whatever the outcome. On failure the status message stays and
            // the actions stay hidden.
            busy.visibility = View.GONE
            if (found == null) return@launch

            // Stored so the button handlers can reach the cut-out after this coroutine finishes.
            subject = found
            imageView.alpha = 1f
            imageView.setImageBitmap(found)
            status.visibility = View.GONE
            actions.visibility = View.VISIBLE
        }

        copy.setOnClickListener {
            val mask = subject ?: return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching {
                    val uri = cutter.png(mask, name)
                    cutter.copy(uri, getString(R.string.sj_title))
                }.also { status.setText(if (it.isSuccess) R.string.sj_copied else R.string.ed_save_failed) }
                    .also { status.visibility = View.VISIBLE }
            }
        }

        // On success the message's format argument is a fixed string. Any exception from
        // `saveSticker` shows the save-failed text.
        sticker.setOnClickListener {
            val mask = subject ?: return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching { cutter.saveSticker(mask, name) }
                    .also {
                        status.setText(
                            if (it.isSuccess) getString(R.string.sj_sticker_saved, "Strata Stickers")
                            else getString(R.string.ed_save_failed),
                        )
                    }
                    .also { status.visibility = View.VISIBLE }
            }
        }

        // Shares the PNG URI through a chooser, granting read access so the receiving app can open
        // it. If no activity can take the intent, the no-viewer message is shown instead.
        share.setOnClickListener {
            val mask = subject ?: return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching { cutter.png(mask, name) }
                    .onSuccess { uri ->
                        val intent = Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.sj_share)))
                        } catch (_: ActivityNotFoundException) {
                            status.setText(R.string.v14_photos_no_viewer)
                            status.visibility = View.VISIBLE
                        }
                    }
                    .onFailure {
                        status.setText(R.string.ed_save_failed)
                        status.visibility = View.VISIBLE
                    }
            }
        }
    }

    companion object {
        const val TAG = "copy_subject"

        /**
         * @param name the photo's file name — its extension is replaced by "_subject" for saved cut-outs.
         */
        fun of(photo: Bitmap, x: Float, y: Float, name: String): SubjectSheet =
            SubjectSheet().also {
                it.photo = photo
                it.touchX = x
                it.touchY = y
                // Drops the text after the last dot: "IMG_01.jpg" becomes "IMG_01_subject" and
                // "a.b.png" becomes "a.b_subject". A name with no dot is kept whole, so "scan"
                // becomes "scan_subject".
                it.name = name.substringBeforeLast('.') + "_subject"
            }
    }
}
