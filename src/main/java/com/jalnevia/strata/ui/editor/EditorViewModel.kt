package com.jalnevia.strata.ui.editor

import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalnevia.strata.R
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.ui.subject.CopySubject
import com.jalnevia.strata.ui.subject.SubjectMask
import com.jalnevia.strata.ui.subject.SubjectUnavailableException
import com.jalnevia.strata.ui.subject.Subjects
import com.jalnevia.strata.ui.viewer.PhotoFiles
import com.jalnevia.strata.ui.viewer.ViewerMath
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the photo being edited, both as loaded and with erased areas filled,
 * the edit state and its undo history, and runs loading, erasing, auto-enhance,
 * Scriber requests and saving.
 */
class EditorViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Where the photo being edited comes from: a file path or a content uri.
     * [driveFolder] is set for photos from a drive folder, so the saved copy is
     * queued for upload there.
     */
    data class Source(
        val file: String?,
        val uri: String?,
        val name: String,
        val takenAtMs: Long?,
        val driveFolder: String? = null,
    )

    private val previewData = MutableLiveData<Bitmap>()
    private val stateData = MutableLiveData(EditState())
    private val busyData = MutableLiveData(false)
    private val workingData = MutableLiveData<Int?>(null) // @StringRes of what the work is doing
    private val messageData = MutableLiveData<String?>()
    private val savedData = MutableLiveData<Uri?>()
    private val scriberData = MutableLiveData<ScriberAnswer?>()

    var source: Source? = null
        private set
    var original: Bitmap? = null
        private set
    var erased: Bitmap? = null
        private set
    private val undo = ArrayList<EditState>()
    private var renderJob: Job? = null
    private var reEraseJob: Job? = null

    /** While cropping, the preview is drawn without the crop applied. */
    var cropping = false
        set(value) { field = value; redraw() }

    /** What Scriber answered: whether it changed the edit, and its summary. */
    data class ScriberAnswer(val changed: Boolean, val summary: String?)

    val preview: LiveData<Bitmap> get() = previewData
    val state: LiveData<EditState> get() = stateData
    val busy: LiveData<Boolean> get() = busyData
    val working: LiveData<Int?> get() = workingData

    /** A message key or error text to show once; cleared by [messageShown]. */
    val message: LiveData<String?> get() = messageData
    /** The uri of the saved copy. */
    val saved: LiveData<Uri?> get() = savedData
    val scriber: LiveData<ScriberAnswer?> get() = scriberData

    /**
     * Before any state is set, an empty EditState is used.
     */
    val current: EditState get() = stateData.value ?: EditState()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val changed: Boolean get() = !current.isIdentity

    fun load(source: Source, edge: Int) {
        if (this.source != null) return // loads only once
        this.source = source
        viewModelScope.launch {
            busyData.value = true
            val bitmap = withContext(Dispatchers.IO) { loadBitmap(source, edge) }
            busyData.value = false
            if (bitmap == null) {
                messageData.value = MESSAGE_CANNOT_OPEN
            } else {
                original = bitmap
                erased = bitmap
                redraw()
            }
        }
    }

    fun update(next: EditState, remember: Boolean = true) {
        val now = current
        // An equal state is dropped before it can add an undo entry or a redraw.
        if (next == now) return
        if (remember) {
            undo.add(now)
            // The history keeps at most MAX_UNDO entries. The 51st drops the oldest.
            if (undo.size > MAX_UNDO) undo.removeAt(0)
        }
        stateData.value = next
        redraw()
    }

    /** Something is about to be drawn into the picture, keep it to come back to. */
    fun checkpoint() {
        // Unlike update, this pushes even when nothing has changed yet, because the change comes
        // later.
        undo.add(current)
        if (undo.size > MAX_UNDO) undo.removeAt(0)
    }

    fun undo() {
        val back = undo.removeLastOrNull() ?: return
        // Undo entries hold only the strokes, not pixels, so when the strokes differ the erased
        // bitmap is rebuilt from the original. Otherwise a redraw is enough.
        val erase = back.erased != current.erased
        stateData.value = back
        // After reErase, the redraw runs once the new erased bitmap is in place.
        if (erase) reErase(back.erased) else redraw()
    }

    fun revert() {
        if (current.isIdentity) return
        // The cleared state is pushed first, so a revert can itself be undone. That undo restores
        // the strokes through reErase.
        undo.add(current)
        stateData.value = EditState()
        erased = original
        redraw()
    }

    /** Erases [stroke] from the current photo; ignored while other work runs. */
    fun erase(stroke: EraseStroke) {
        val img = erased ?: return
        // A non-null working value means other work is running, so only one erase runs at a time.
        if (workingData.value != null) return
        viewModelScope.launch { fill(img, stroke) }
    }

    /** Fill the stroke in [img], and hand what came back to the undo pile. */
    private suspend fun fill(img: Bitmap, stroke: EraseStroke) {
        busyData.value = true
        workingData.value = R.string.ed_working_erase
        val next = withContext(Dispatchers.Default) { fillResult(img, stroke) }
        busyData.value = false
        workingData.value = null
        if (next == null) messageData.value = MESSAGE_ERASE_FAILED else {
            erased = next
            // Strokes are stored in the state so that undo can replay them on the original.
            update(current.copy(erased = current.erased + stroke))
        }
    }

    /**
     * Finds the object at ([fx], [fy]), given as fractions of the photo size,
     * and erases it.
     */
    fun eraseObject(fx: Float, fy: Float) {
        val img = erased ?: return
        if (workingData.value != null) return
        val context = getApplication<Application>()
        viewModelScope.launch {
            busyData.value = true
            workingData.value = R.string.ed_working_find
            var chosen: SubjectMask? = null
            try {
                val subjects = Subjects.finder
                // A finder that is not ready is reported as still preparing rather than as a
                // failure.
                if (!subjects.ready(context) { }) throw SubjectUnavailableException(
                    SubjectUnavailableException.Kind.PREPARING, "not ready",
                )
                // Fractions become pixels. For example, fx 0.5 on an 800 wide photo is x 400.
                chosen = CopySubject(context).mask(img, fx * img.width, fy * img.height)
            } catch (e: CancellationException) {
                busyData.value = false
                workingData.value = null
                throw e
            } catch (e: SubjectUnavailableException) {
                messageData.value = when (e.kind) {
                    SubjectUnavailableException.Kind.NONE -> MESSAGE_NO_OBJECT
                    SubjectUnavailableException.Kind.PREPARING -> MESSAGE_OBJECT_PREPARING
                    else -> MESSAGE_ERASE_FAILED
                }
            } catch (e: Throwable) {
                messageData.value = MESSAGE_ERASE_FAILED
            }
            // The flags are cleared before fill, which sets its own busy and working values.
            busyData.value = false
            workingData.value = null

            val found = chosen ?: return@launch
            // The found area is erased as a single stroke, so it is undone like a brushed one.
            fill(img, EraseStroke.of(EraseArea(found.left, found.top, found.right, found.bottom, found.width, found.height, found.mask)))
        }
    }

    /**
     * Reads adjustments from the photo and applies them to the current ones;
     * nothing changes when none are found.
     */
    fun auto() {
        val img = erased ?: return
        viewModelScope.launch {
            // A null reading ends here, so nothing is applied and no undo entry is added.
            val auto = withContext(Dispatchers.Default) { foundAdjustments(img) } ?: return@launch
            update(current.copy(adjust = AutoEnhance.applyTo(current.adjust, auto)))
        }
    }

    /** Redoes the given erase strokes on the original after an undo changed them. */
    private fun reErase(strokes: List<EraseStroke>) {
        val source = original ?: return
        reEraseJob?.cancel()
        reEraseJob = viewModelScope.launch {
            busyData.value = true
            workingData.value = R.string.ed_working_erase
            val next = withContext(Dispatchers.Default) { reErase(source, strokes) }
            erased = next
            busyData.value = false
            workingData.value = null
            redraw()
        }
    }

    private fun redraw() {
        val img = erased ?: return
        val cur = current
        val fitToFrame = !cropping
        renderJob?.cancel()
        // Each new redraw cancels the previous one. During 40 ms of rapid changes only the last
        // state is rendered, using the state and crop mode captured at call time.
        renderJob = viewModelScope.launch {
            delay(40) // debounces rapid changes, such as while dragging
            val out = withContext(Dispatchers.Default) { redrawBitmap(img, cur, fitToFrame) }
            previewData.value = out
        }
    }

    fun messageShown() { messageData.value = null }

    /** Asks Scriber to edit the photo as [text] says and applies its answer. */
    fun askScriber(text: String) {
        val img = erased ?: return
        // The state the request was made from.
        val asked = current
        viewModelScope.launch {
            busyData.value = true
            workingData.value = R.string.ed_working_scriber
            try {
                val answer = withContext(Dispatchers.IO) { askScriberAnswer(text, asked) }
                // The answer is applied to the state as it is now, which can differ from asked if
                // edits were made while waiting. The size comes from the bitmap taken when the
                // request started.
                val next = ScriberEdit.apply(current, answer, img.width, img.height)
                if (next == null) {
                    messageData.value = MESSAGE_SCRIBER_UNCLEAR
                } else {
                    // A change counts only when the answer reports one and the result really
                    // differs. This way an unchanged answer adds no undo entry.
                    val swapped = ScriberEdit.changed(answer) && next != current
                    if (swapped) update(next)
                    scriberData.value = ScriberAnswer(swapped, ScriberEdit.summary(answer))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: StrataApiException) {
                // 502 is shown as an unclear answer. Statuses not listed show the server's message
                // when there is one.
                messageData.value = when (e.httpStatus) {
                    401 -> MESSAGE_SCRIBER_SIGN_IN
                    404 -> MESSAGE_SCRIBER_NOT_HERE
                    502 -> MESSAGE_SCRIBER_UNCLEAR
                    503 -> MESSAGE_SCRIBER_BUSY
                    else -> e.message ?: MESSAGE_SCRIBER_BUSY
                }
            } catch (e: IOException) {
                messageData.value = MESSAGE_SCRIBER_BUSY
            } finally {
                busyData.value = false
                workingData.value = null
            }
        }
    }

    /** Writes the edited copy to the gallery and, for a drive folder photo, queues its upload. */
    fun save() {
        val src = source ?: return
        val cur = current
        viewModelScope.launch {
            busyData.value = true
            workingData.value = R.string.ed_working_save
            try {
                // The copy is rendered from original with the state captured when save was called.
                val uri = withContext(Dispatchers.IO) { saveUri(src, cur) }
                // Queue the copy for upload to its folder; a failure here does not fail the save.
                val driveId = src.driveFolder
                if (driveId != null) runCatching {
                    val repository = StrataRepository(getApplication<Application>())
                    // An empty folder id is passed on as null.
                    repository.queueUpload(uri, driveId.ifEmpty { null })
                    repository.replayQueuedOperations()
                }
                savedData.value = uri
            } catch (e: CancellationException) {
                throw e // a cancelled save is not a failure
            } catch (e: Exception) {
                // The shown message can be the exception's own text instead of a message key.
                messageData.value = e.message ?: MESSAGE_SAVE_FAILED
            } finally {
                busyData.value = false
                workingData.value = null
            }
        }
    }

    /** Null when the source has neither a file nor a uri, or the uri cannot be opened. */
    @Throws(IOException::class)
    internal fun decode(source: Source, edge: Int): Bitmap? {
        // Decoded downscaled to [edge]: the editor works on a preview-sized bitmap.
        source.file?.let { return PhotoFiles.decode(File(it), edge) }
        // A file path wins over a uri when both are set.
        val uriText = source.uri ?: return null
        val uri = Uri.parse(uriText)
        val resolver = getApplication<Application>().contentResolver
        if (Build.VERSION.SDK_INT >= 28) { // ImageDecoder exists from API 28
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                val (w, h) = ViewerMath.targetSize(info.size.width, info.size.height, edge)
                decoder.setTargetSize(w, h)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // software, so the pixels can be read
            }
        }
        // First pass reads only the dimensions, so a sample size can be picked before decoding
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val sized = BitmapFactory.Options().apply {
            inSampleSize = ViewerMath.sampleSize(bounds.outWidth, bounds.outHeight, edge)
        }
        return resolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, sized) }
    }

    @Throws(IOException::class)
    internal fun write(bitmap: Bitmap, source: Source): Uri {
        val resolver = getApplication<Application>().contentResolver
        // The name is built from the source name and the save time.
        val name = EditorNames.copyName(source.name, System.currentTimeMillis())

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            source.takenAtMs?.let { put(MediaStore.Images.Media.DATE_TAKEN, it) } // the copy keeps the capture time
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Strata")
                put(MediaStore.Images.Media.IS_PENDING, 1) // invisible until it is complete
            }
        }
        // A failed insert throws before anything exists, so there is nothing to delete.
        val uri = resolver.insert(
            if (Build.VERSION.SDK_INT >= 29) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ) ?: throw IOException(MESSAGE_SAVE_FAILED)
        try {
            // A null stream is turned into an IOException, so the inserted row is removed below.
            resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            } ?: throw IOException(MESSAGE_SAVE_FAILED)
            if (Build.VERSION.SDK_INT >= 29) {
                // Clearing the pending flag makes the finished copy visible.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (e: IOException) {
            resolver.delete(uri, null, null) // no half file in the picker
            throw e
        }
        return uri
    }

    companion object {
        /**
         * Limits the undo history and the memory it holds.
         */
        const val MAX_UNDO = 50
        // Message keys, not sentences: the UI turns them into text.
        const val MESSAGE_CANNOT_OPEN = "cannot_open"
        const val MESSAGE_SAVE_FAILED = "save_failed"
        const val MESSAGE_ERASE_FAILED = "erase_failed"
        const val MESSAGE_SCRIBER_SIGN_IN = "scriber_sign_in"
        const val MESSAGE_SCRIBER_NOT_HERE = "scriber_not_here"
        const val MESSAGE_SCRIBER_BUSY = "scriber_busy"
        const val MESSAGE_SCRIBER_UNCLEAR = "scriber_unclear"
        const val MESSAGE_NO_OBJECT = "no_object"
        const val MESSAGE_OBJECT_PREPARING = "object_preparing"
    }
}
