/*
 * Builds the editor intent first and launches the activity only if that succeeds. buildIntent
 * picks path or URI arguments by item kind, and any non-cancellation failure while resolving them
 * ends the call with a snackbar.
 */
package com.jalnevia.strata.ui.viewer

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.ui.editor.EditorActivity
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

// Opens the photo editor for the item: a local file path for backup and Drive
// photos, the media URI for phone photos. Failures are shown in a snackbar.
internal class EditLambda(
    private val item: ViewerItem,
    private val fragment: ViewerFragment,
    private val root: View
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val intent = try {
            buildIntent()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to the not-found string.
            val message = e.message ?: fragment.getString(R.string.v14_photos_not_found)
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
            return
        }
        // startActivity sits outside the try, so its own failures propagate to the caller rather
        // than reaching the snackbar.
        fragment.startActivity(intent)
    }

    private suspend fun buildIntent(): Intent {
        return when (val current = item) {
            is ViewerItem.Backup -> {
                val files = fragment.files
                val file =
                    files.file(
                        current.item, fragment.getString(R.string.v14_photos_not_found)
                    )
                EditorActivity.intent(
                    fragment.requireContext(),
                    file.absolutePath,
                    null,
                    current.name,
                    current.takenAtMs
                )
            }
            is ViewerItem.Phone -> {
                // Phone items pass a null path and the parsed URI, the reverse of the two
                // file-based branches.
                EditorActivity.intent(
                    fragment.requireContext(),
                    null,
                    Uri.parse(current.media.uri),
                    current.name,
                    current.takenAtMs
                )
            }
            is ViewerItem.Drive -> {
                val context = fragment.requireContext()
                val files = fragment.files
                // driveFile is a suspend call inside the try, so its failures also end in the
                // snackbar.
                val file = files.driveFile(current)
                val intent =
                    EditorActivity.intent(
                        context, file.absolutePath, null, current.name, current.takenAtMs
                    )
                // Drive photos without an owner pass their folder along to the editor.
                if (current.owner == null) {
                    intent.putExtra("com.jalnevia.strata.extra.EDIT_DRIVE_FOLDER", current.folder)
                }
                intent
            }
        }
    }
}
