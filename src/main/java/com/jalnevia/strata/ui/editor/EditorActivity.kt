/*
 * Loads one photo through EditorViewModel and shows its rendered preview in an ImageView inside a
 * zoomable stage. Each tool panel turns its input into a new EditState and sends it to the view
 * model, and observers on preview, state, busy, working, message, saved and scriber push the
 * results back into the views. Crop and brush overlays are placed from the preview's image matrix,
 * and canvas touches go back to erased-bitmap coordinates through the inverse of
 * EditorRender.matrix. A drag or slider move records one checkpoint and then sends updates with
 * remember = false, so each gesture undoes as one step.
 */
package com.jalnevia.strata.ui.editor

import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.transition.Fade
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.jalnevia.strata.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The photo editor: crop, adjust, filters, erase and scriber tools, all editing
 * one live preview.
 *
 * The photo stays zoomable for every tool except crop (crop owns the drag
 * there).
 */
class EditorActivity : AppCompatActivity() {

    /**
     * Obtained through viewModels(), so it outlives recreation. It holds the edit state, the
     * loaded bitmaps and the undo checkpoints this activity reads and writes.
     */
    private val vm: EditorViewModel by viewModels()

    private lateinit var preview: ImageView
    private lateinit var crop: CropOverlayView
    private lateinit var brush: BrushView
    private lateinit var stage: EditorStage
    private lateinit var compare: View
    private lateinit var toolbar: MaterialToolbar
    private lateinit var progress: LinearProgressIndicator

    private lateinit var adjustSlider: Slider
    private lateinit var adjustLabel: TextView
    private lateinit var straighten: Slider
    private lateinit var straightenLabel: TextView

    /**
     * True while the compare button is held down. The preview observer skips new bitmaps then, so
     * the original stays on screen.
     */
    private var comparing = false
    /**
     * Set only inside bind(). Both slider listeners ignore changes while it is true, so values
     * written from state are not sent back as edits.
     */
    private var binding = false
    /**
     * Brush size in dp, taken from the size slider. sizeBrush turns it into canvas pixels.
     */
    private var brushDp = 20f

    /**
     * Id of the checked tool button. It is restored from the saved state and decides which panel
     * and overlay are visible.
     */
    private var tool = R.id.edToolCrop
    /**
     * Which Adjustments field the single adjust slider edits. It starts at BRIGHTNESS.
     */
    private var adjusting = AdjustKey.BRIGHTNESS

    override fun onCreate(savedInstanceState: Bundle?) {
        // The editor is always dark.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        // Draws edge to edge. The root listener below then pads its top and bottom by the system
        // bars and returns the insets unconsumed.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.ed_activity_editor)
        val root = findViewById<View>(R.id.edRoot)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            insets
        }
        // Light status-bar icons over a black screen.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false

        preview = findViewById(R.id.edPreview)
        crop = findViewById(R.id.edCrop)
        brush = findViewById(R.id.edBrush)
        stage = findViewById(R.id.edStage)
        compare = findViewById(R.id.edCompare)
        toolbar = findViewById(R.id.edToolbar)
        progress = findViewById(R.id.edProgress)
        adjustSlider = findViewById(R.id.edAdjust)
        adjustLabel = findViewById(R.id.edAdjustLabel)
        straighten = findViewById(R.id.edStraighten)
        straightenLabel = findViewById(R.id.edStraightenLabel)

        // The tool is the only UI choice kept across recreation. Everything else comes back from
        // the view model.
        tool = savedInstanceState?.getInt(STATE_TOOL, R.id.edToolCrop) ?: R.id.edToolCrop

        // The taken time is read with -1 as the default and kept only if positive, so a missing
        // extra becomes null. The name falls back to "photo".
        val source = EditorViewModel.Source(
            intent.getStringExtra(EXTRA_FILE),
            intent.data?.toString(),
            intent.getStringExtra(EXTRA_NAME) ?: "photo",
            intent.getLongExtra(EXTRA_TAKEN, -1L).takeIf { it > 0 },
            intent.getStringExtra(EXTRA_DRIVE_FOLDER),
        )

        val metrics = resources.displayMetrics
        // The longer screen edge, clamped to 1024..2048, is what load receives. For example, a
        // 2400x1080 screen gives 2048 and an 800x600 one gives 1024.
        vm.load(source, max(metrics.widthPixels, metrics.heightPixels).coerceIn(1024, 2048))

        toolbar.setNavigationOnClickListener { leave() }
        // Both the back gesture and the toolbar arrow go through leave(), so unsaved changes
        // always get the discard prompt.
        onBackPressedDispatcher.addCallback(this) { leave() }

        // Unknown items return false so they are not consumed. Handled items return true.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.edMenuUndo -> vm.undo()
                R.id.edMenuRevert -> vm.revert()
                R.id.edMenuSave -> vm.save()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        bindCrop()
        bindAdjust()
        bindErase()
        bindScriber()
        bindCompare()

        val tools = findViewById<MaterialButtonToggleGroup>(R.id.edTools)
        // The restored tool is checked before the listener is added, so the listener does not fire
        // here. showTool is called directly instead, and because the id equals tool it runs
        // without a fade.
        tools.check(tool)
        // Only the newly checked button calls showTool. The unchecked event from the previous
        // button is ignored.
        tools.addOnButtonCheckedListener { _, id, checked ->
            if (checked) showTool(id)
        }
        showTool(tool)

        vm.preview.observe(this) { bitmap ->
            if (comparing) return@observe
            preview.setImageBitmap(bitmap)
            // A new bitmap can change the fit (first frame, or the rotated
            // size). Place after the measure pass.
            preview.post { placeOverlays() }
        }

        vm.state.observe(this) { bind(it) }

        vm.busy.observe(this) { busy ->
            progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        }

        val working = findViewById<View>(R.id.edWorking)
        val workingText = findViewById<TextView>(R.id.edWorkingText)
        // A non-null message shows the working overlay with that string resource and disables the
        // brush. When it returns to null, the brush is cleared so the finished stroke no longer
        // shows.
        vm.working.observe(this) { message ->
            working.visibility = if (message != null) View.VISIBLE else View.GONE
            if (message != null) workingText.setText(message)
            // No strokes while the work is running.
            brush.isEnabled = message == null
            if (message == null) brush.clear()
        }

        vm.message.observe(this) { text ->
            if (text == null) return@observe
            // Known keys map to localized strings. Any other text is shown as given.
            val shown = when (text) {
                "scriber_sign_in" -> getString(R.string.ed_scriber_sign_in)
                "scriber_unclear" -> getString(R.string.ed_scriber_unclear)
                "scriber_busy" -> getString(R.string.ed_scriber_busy)
                "scriber_not_here" -> getString(R.string.ed_scriber_not_here)
                "object_preparing" -> getString(R.string.sj_preparing)
                "no_object" -> getString(R.string.ed_no_object)
                "erase_failed" -> getString(R.string.ed_erase_failed)
                "cannot_open" -> getString(R.string.ed_cannot_open)
                "save_failed" -> getString(R.string.ed_save_failed)
                else -> text
            }
            Snackbar.make(root, shown, Snackbar.LENGTH_LONG).show()
            // Reports the message as shown after each snackbar.
            vm.messageShown()
        }

        vm.saved.observe(this) { uri ->
            if (uri == null) return@observe
            // The saved uri goes back to the caller as the result data.
            setResult(RESULT_OK, Intent().setData(uri))
            val msg = if (source.driveFolder != null) getString(R.string.ed_saved_drive, "Strata")
            else getString(R.string.ed_saved, "Strata")
            Snackbar.make(root, msg, Snackbar.LENGTH_SHORT).show()
            // Finishes after 900 ms, so the short snackbar is seen briefly before the screen
            // closes.
            root.postDelayed({ finish() }, 900)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_TOOL, tool)
    }

    private fun leave() {
        // Without changes the screen closes at once. Otherwise the dialog asks first; its negative
        // button only dismisses it.
        if (!vm.changed) {
            finish()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.ed_discard_title)
            .setMessage(R.string.ed_discard_body)
            .setNegativeButton(R.string.ed_keep_editing, null)
            .setPositiveButton(R.string.ed_discard) { _, _ -> finish() }
            .show()
    }

    private fun showTool(id: Int) {
        // Fades only on a real switch. Re-showing the same tool, as at start and after compare,
        // changes visibility instantly.
        if (id != tool) {
            TransitionManager.beginDelayedTransition(
                findViewById(R.id.edPanels),
                Fade().setDuration(150),
            )
        }
        tool = id
        findViewById<View>(R.id.edPanelCrop).visibility = if (id == R.id.edToolCrop) View.VISIBLE else View.GONE
        findViewById<View>(R.id.edPanelAdjust).visibility = if (id == R.id.edToolAdjust) View.VISIBLE else View.GONE
        findViewById<View>(R.id.edPanelFilters).visibility = if (id == R.id.edToolFilters) View.VISIBLE else View.GONE
        findViewById<View>(R.id.edPanelErase).visibility = if (id == R.id.edToolErase) View.VISIBLE else View.GONE
        findViewById<View>(R.id.edPanelScriber).visibility = if (id == R.id.edToolScriber) View.VISIBLE else View.GONE
        // The crop overlay is shown only for crop and the brush only for erase. Every other tool
        // hides both.
        crop.visibility = if (id == R.id.edToolCrop) View.VISIBLE else View.GONE
        brush.visibility = if (id == R.id.edToolErase) View.VISIBLE else View.GONE
        // Cropping wants the drag; everything else wants to zoom.
        stage.zoomable = id != R.id.edToolCrop
        vm.cropping = id == R.id.edToolCrop

        // Thumbnails are rebuilt on each visit to the filters panel, so they follow the current
        // erased bitmap.
        if (id == R.id.edToolFilters) drawFilters()
    }

    private fun bindCrop() {
        findViewById<MaterialButton>(R.id.edRotate).setOnClickListener {
            // Rotate and flip use the default remember, so each press is its own undo step.
            vm.update(vm.current.rotatedClockwise())
        }
        findViewById<MaterialButton>(R.id.edFlip).setOnClickListener {
            vm.update(vm.current.flippedOver())
        }

        val aspects = findViewById<ChipGroup>(R.id.edAspects)
        for (a in Aspect.entries) {
            val chip = Chip(this).apply {
                id = View.generateViewId()
                tag = a
                isCheckable = true
                setText(aspectLabel(a))
                setOnClickListener {
                    // Uses the size after quarter turns, so the centred crop fits the photo as
                    // shown. For example, a 4000x3000 photo turned once gives 3000x4000.
                    val (w, h) = turnedSize()
                    vm.update(
                        vm.current.copy(crop = EditGeometry.centredCrop(w, h, a), aspect = a),
                    )
                }
            }
            aspects.addView(chip)
        }

        // One checkpoint per drag, then remember = false updates while dragging, so a whole drag
        // undoes in one step. The sliders below do the same.
        crop.onStart = { vm.checkpoint() }
        crop.onCrop = { rect -> vm.update(vm.current.copy(crop = rect), remember = false) }

        // fromUser filters out values set in code, and binding guards the same case during bind().
        straighten.addOnChangeListener { _, value, fromUser ->
            if (fromUser && !binding) {
                vm.update(vm.current.copy(straighten = value), remember = false)
            }
        }
        straighten.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = vm.checkpoint()
            override fun onStopTrackingTouch(slider: Slider) = Unit
        })
    }

    private fun aspectLabel(a: Aspect): Int = when (a) {
        Aspect.FREE -> R.string.ed_aspect_free
        Aspect.ORIGINAL -> R.string.ed_aspect_original
        Aspect.SQUARE -> R.string.ed_aspect_square
        Aspect.R4_3 -> R.string.ed_aspect_4_3
        Aspect.R3_4 -> R.string.ed_aspect_3_4
        Aspect.R16_9 -> R.string.ed_aspect_16_9
        Aspect.R9_16 -> R.string.ed_aspect_9_16
    }

    /** The erased bitmap's size after its quarter turns; 1x1 before it loads. */
    private fun turnedSize(): Pair<Int, Int> {
        // Before the erased bitmap exists this returns 1x1 rather than null.
        val s = vm.erased ?: return 1 to 1
        return EditGeometry.rotatedSize(s.width, s.height, vm.current.quarterTurns)
    }

    /** The frame the shown bitmap occupies, on the container. Null while the
     *  preview has no drawable. */
    private fun shownRect(): RectF? {
        // The top-left corner is the padding plus the matrix translation, and the extent is the
        // intrinsic size times the scale. For example, a 1000x750 drawable at scale 0.5 translated
        // by (20, 100) with no padding gives (20, 100, 520, 475).
        val drawable = preview.drawable ?: return null
        val m = FloatArray(9)
        preview.imageMatrix.getValues(m)
        val left = preview.paddingLeft + m[Matrix.MTRANS_X]
        val top = preview.paddingTop + m[Matrix.MTRANS_Y]
        return RectF(
            left,
            top,
            left + drawable.intrinsicWidth * m[Matrix.MSCALE_X],
            top + drawable.intrinsicHeight * m[Matrix.MSCALE_Y],
        )
    }

    private fun placeOverlays() {
        // With no drawable the overlay keeps its old placement. The preview observer calls this
        // again after the next bitmap arrives.
        val rect = shownRect() ?: return
        crop.frame = rect
        crop.frameSize = turnedSize()
        crop.aspect = vm.current.aspect
        crop.crop = vm.current.crop
    }

    private fun bindAdjust() {
        findViewById<MaterialButton>(R.id.edAuto).setOnClickListener { vm.auto() }

        val chips = findViewById<ChipGroup>(R.id.edAdjustments)
        for (key in AdjustKey.entries) {
            val chip = Chip(this).apply {
                id = View.generateViewId()
                tag = key
                isCheckable = true
                // Only BRIGHTNESS starts checked. A click changes adjusting and rebinds, which
                // loads that field into the slider without emitting an edit.
                isChecked = key == adjusting
                setText(key.label)
                setOnClickListener {
                    adjusting = key
                    bind(vm.current)
                }
            }
            chips.addView(chip)
        }

        adjustSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser && !binding) {
                // The slider's float is rounded before it is written into the selected field only.
                // For example, 12.6 is stored as 13.
                vm.update(
                    vm.current.copy(adjust = adjusting.write(vm.current.adjust, value.roundToInt())),
                    remember = false,
                )
            }
        }
        adjustSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = vm.checkpoint()
            override fun onStopTrackingTouch(slider: Slider) = Unit
        })
    }

    private fun drawFilters() {
        val row = findViewById<LinearLayout>(R.id.edFilters)
        // With no erased bitmap the row is left as it is.
        val base = vm.erased ?: return
        row.removeAllViews()

        // Thumbnails are 64 dp wide with the height kept in proportion. The max(1, …) calls keep
        // both the divisor and the height at least 1. For example, density 2.75 gives 176 px, so a
        // 4000x3000 photo becomes 176x132.
        val thumb = (64 * resources.displayMetrics.density).toInt()
        val small = android.graphics.Bitmap.createScaledBitmap(
            base,
            thumb,
            max(1, base.height * thumb / max(1, base.width)),
            true,
        )

        for (f in Filter.entries) {
            val tile = layoutInflater.inflate(R.layout.ed_item_filter, row, false)
            val image = tile.findViewById<ImageView>(R.id.edFilterImage)
            tile.findViewById<TextView>(R.id.edFilterName).text = getString(filterLabel(f))
            tile.isSelected = vm.current.filter == f
            // Picking a filter is one undo step. Tiles are compared by identity, so only the
            // clicked tile stays selected.
            tile.setOnClickListener {
                vm.update(vm.current.copy(filter = f))
                for (i in 0 until row.childCount) row.getChildAt(i).isSelected = row.getChildAt(i) === tile
            }
            row.addView(tile)

            // Each tile renders on Dispatchers.Default from an EditState holding only that filter,
            // then sets the result on the main thread. lifecycleScope cancels the work when the
            // activity is destroyed.
            lifecycleScope.launch {
                val rendered = withContext(Dispatchers.Default) {
                    EditorRender.render(small, EditState(filter = f))
                }
                image.setImageBitmap(rendered)
            }
        }
    }

    private fun filterLabel(f: Filter): Int = when (f) {
        Filter.NONE -> R.string.ed_filter_none
        Filter.VIVID -> R.string.ed_filter_vivid
        Filter.WARM -> R.string.ed_filter_warm
        Filter.COOL -> R.string.ed_filter_cool
        Filter.MONO -> R.string.ed_filter_mono
        Filter.NOIR -> R.string.ed_filter_noir
        Filter.FADE -> R.string.ed_filter_fade
        Filter.DRAMA -> R.string.ed_filter_drama
    }

    private fun bindErase() {
        val density = resources.displayMetrics.density
        val size = findViewById<Slider>(R.id.edBrushSize)
        brushDp = size.value

        fun sizeBrush() {
            // Divide out the stage zoom so the brush keeps its on-screen size.
            brush.radius = brushDp * density / stage.zoom
        }
        // The brush radius is the dp size times density divided by the zoom. For example, 20 dp at
        // density 3 and zoom 2 gives a radius of 30.
        sizeBrush()

        size.addOnChangeListener { _, value, _ ->
            brushDp = value
            sizeBrush()
        }
        // Re-sizes the brush on every zoom change, so its on-screen size stays fixed.
        stage.onZoom = { sizeBrush() }

        // The stroke is dropped when none of its points map onto the photo.
        brush.onStroke = { canvas, radius ->
            val stroke = toStroke(canvas, radius)
            if (stroke != null) vm.erase(stroke)
        }
        // In tap mode a single point is mapped to the photo's 0..1 frame and handed to
        // eraseObject.
        brush.onTap = { x, y ->
            toPhoto(x, y)?.let { (fx, fy) -> vm.eraseObject(fx, fy) }
        }

        val hint = findViewById<TextView>(R.id.edEraseHint)
        val sizeRow = findViewById<View>(R.id.edBrushRow)
        findViewById<MaterialButtonToggleGroup>(R.id.edEraseModes)
            .addOnButtonCheckedListener { _, id, checked ->
                if (!checked) return@addOnButtonCheckedListener
                val tap = id == R.id.edEraseTap
                brush.tapMode = tap
                brush.clear()
                sizeRow.visibility = if (tap) View.GONE else View.VISIBLE
                hint.setText(if (tap) R.string.ed_erase_tap_hint else R.string.ed_erase_hint)
            }
    }

    /** One canvas point → the photo's 0..1 frame. Null when it can't be mapped. */
    private fun toPhoto(x: Float, y: Float): Pair<Float, Float>? {
        val base = vm.erased ?: return null
        val shown = shownRect() ?: return null
        val drawable = preview.drawable ?: return null
        // On-screen pixels per preview-bitmap pixel, taken from the width. It turns canvas offsets
        // into preview pixels.
        val px = shown.width() / drawable.intrinsicWidth.toFloat()
        val matrix = Matrix()
        val turned = EditorRender.matrix(base.width, base.height, vm.current)
        // The inverse of what the preview draws carries preview pixels back to erased-bitmap
        // pixels. A non-invertible matrix gives null.
        if (!turned.invert(matrix)) return null

        val pt = floatArrayOf((x - shown.left) / px, (y - shown.top) / px)
        matrix.mapPoints(pt)
        return EraseMask.fraction(pt[0], pt[1], base.width, base.height)
    }

    private fun bindCompare() {
        compare.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Before the original exists the touch is not consumed, so no compare starts.
                    val original = vm.original ?: return@setOnTouchListener false
                    comparing = true
                    v.isPressed = true
                    // The overlays belong to the erased bitmap, so hide them
                    // over the original.
                    preview.setImageBitmap(original)
                    // INVISIBLE rather than GONE, so the overlays keep their layout during the
                    // compare.
                    crop.visibility = View.INVISIBLE
                    brush.visibility = View.INVISIBLE
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    comparing = false
                    v.isPressed = false
                    // Restores the latest preview, including any that arrived while comparing.
                    preview.setImageBitmap(vm.preview.value)
                    crop.visibility = View.VISIBLE
                    brush.visibility = View.VISIBLE
                    // The overlays were all set visible above. showTool hides the ones the current
                    // tool doesn't use, and placeOverlays runs after layout.
                    showTool(tool)
                    preview.post { placeOverlays() }
                    // performClick fires only on a real release, not on a cancel.
                    if (event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                    true
                }
                else -> true
            }
        }
    }

    private fun toStroke(canvas: List<Pair<Float, Float>>, radiusPx: Float): EraseStroke? {
        val base = vm.erased ?: return null
        val shown = shownRect() ?: return null
        val drawable = preview.drawable ?: return null
        val px = shown.width() / drawable.intrinsicWidth.toFloat()

        // Canvas → bitmap, through the inverse of exactly what the preview draws.
        val m = EditorRender.matrix(base.width, base.height, vm.current)
        val inv = Matrix()
        if (!m.invert(inv)) return null

        val points = ArrayList<Pair<Float, Float>>()
        val pt = FloatArray(2)
        // Each canvas point goes through the same mapping as toPhoto. Points for which fraction
        // returns null are skipped.
        for ((x, y) in canvas) {
            pt[0] = (x - shown.left) / px
            pt[1] = (y - shown.top) / px
            inv.mapPoints(pt)
            EraseMask.fraction(pt[0], pt[1], base.width, base.height)?.let(points::add)
        }
        // A stroke with no point on the photo gives null, so nothing is erased.
        if (points.isEmpty()) return null

        // The radius goes from canvas to preview pixels, then through the inverse matrix into
        // bitmap pixels, then becomes a fraction of the bitmap width. For example, 30 canvas px at
        // px 0.5 is 60; an inverse scale of 2 makes 120; a width of 4000 gives 0.03.
        val rInv = inv.mapRadius(radiusPx / px)
        return EraseStroke(points, rInv / base.width)
    }

    private fun bindScriber() {
        val input = findViewById<TextInputEditText>(R.id.edScriberInput)
        val status = findViewById<TextView>(R.id.edScriberStatus)

        fun ask() {
            // Blank input, or a press while the view model is busy, is ignored. Otherwise the
            // keyboard is hidden before the request is sent.
            val text = input.text?.toString()?.trim() ?: ""
            if (text.isEmpty() || vm.busy.value == true) return
            getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(input.windowToken, 0)
            vm.askScriber(text)
        }

        findViewById<MaterialButton>(R.id.edScriberAsk).setOnClickListener { ask() }
        // The IME send action behaves like the Ask button. Other actions are not consumed.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                ask()
                true
            } else {
                false
            }
        }

        vm.scriber.observe(this) { answer ->
            if (answer == null) return@observe
            // An unchanged answer shows the nothing string, with an empty summary if there is
            // none. A changed answer uses the summary form when a summary exists and the plain
            // form otherwise.
            status.text = if (!answer.changed) {
                getString(R.string.ed_scriber_nothing, answer.summary ?: "")
            } else if (answer.summary != null) {
                getString(R.string.ed_scriber_done, answer.summary)
            } else {
                getString(R.string.ed_scriber_done_plain)
            }
        }
    }

    private fun bind(state: EditState) {
        binding = true
        // The slider gets the value clamped to -45..45, while the label shows the unclamped value.
        straighten.value = state.straighten.coerceIn(-45f, 45f)
        straightenLabel.text = getString(R.string.ed_straighten_value, state.straighten)

        val value = adjusting.read(state.adjust)
        adjustSlider.value = value.toFloat()
        adjustLabel.text = getString(R.string.ed_adjust_value, getString(adjusting.label), value)

        val aspects = findViewById<ChipGroup>(R.id.edAspects)
        for (i in 0 until aspects.childCount) {
            val chip = aspects.getChildAt(i) as Chip
            // Chip tags hold Aspect values, so only the chip equal to state.aspect stays checked.
            chip.isChecked = chip.tag == state.aspect
        }

        // Cleared before the menu updates, which write no slider values.
        binding = false

        // Undo follows vm.canUndo. Revert, save and compare are offered only when the state is not
        // the identity.
        toolbar.menu.findItem(R.id.edMenuUndo)?.isEnabled = vm.canUndo
        toolbar.menu.findItem(R.id.edMenuRevert)?.isEnabled = !state.isIdentity
        toolbar.menu.findItem(R.id.edMenuSave)?.isEnabled = !state.isIdentity
        compare.visibility = if (state.isIdentity) View.GONE else View.VISIBLE

        // Keep the crop overlay in step with the new state.
        placeOverlays()
    }

    /**
     * Links each adjustment to its label and to one Adjustments field, so a single slider can edit
     * whichever field is chosen. read and write must name the same field for each key.
     */
    enum class AdjustKey(val label: Int) {
        BRIGHTNESS(R.string.ed_adjust_brightness),
        CONTRAST(R.string.ed_adjust_contrast),
        SATURATION(R.string.ed_adjust_saturation),
        WARMTH(R.string.ed_adjust_warmth),
        TINT(R.string.ed_adjust_tint),
        HIGHLIGHTS(R.string.ed_adjust_highlights),
        SHADOWS(R.string.ed_adjust_shadows),
        VIGNETTE(R.string.ed_adjust_vignette),
        SHARPNESS(R.string.ed_adjust_sharpness),
        ;

        fun read(a: Adjustments): Int = when (this) {
            BRIGHTNESS -> a.brightness
            CONTRAST -> a.contrast
            SATURATION -> a.saturation
            WARMTH -> a.warmth
            TINT -> a.tint
            HIGHLIGHTS -> a.highlights
            SHADOWS -> a.shadows
            VIGNETTE -> a.vignette
            SHARPNESS -> a.sharpness
        }

        /**
         * Returns a copy with only this key's field replaced.
         */
        fun write(a: Adjustments, value: Int): Adjustments = when (this) {
            BRIGHTNESS -> a.copy(brightness = value)
            CONTRAST -> a.copy(contrast = value)
            SATURATION -> a.copy(saturation = value)
            WARMTH -> a.copy(warmth = value)
            TINT -> a.copy(tint = value)
            HIGHLIGHTS -> a.copy(highlights = value)
            SHADOWS -> a.copy(shadows = value)
            VIGNETTE -> a.copy(vignette = value)
            SHARPNESS -> a.copy(sharpness = value)
        }
    }

    companion object {
        /**
         * Extra keys shared by intent() and onCreate.
         */
        const val EXTRA_FILE = "com.jalnevia.strata.extra.EDIT_FILE"
        const val EXTRA_NAME = "com.jalnevia.strata.extra.EDIT_NAME"
        const val EXTRA_TAKEN = "com.jalnevia.strata.extra.EDIT_TAKEN"
        const val EXTRA_DRIVE_FOLDER = "com.jalnevia.strata.extra.EDIT_DRIVE_FOLDER"

        private const val STATE_TOOL = "editor_tool"

        /**
         * @param file the backing file, or null when the photo comes through
         *  [uri], which is passed on with a read grant.
         */
        fun intent(
            context: Context,
            file: String?,
            uri: Uri?,
            name: String,
            takenAtMs: Long?,
        ): Intent {
            val intent = Intent(context, EditorActivity::class.java)
            // The file is added only when present. A uri goes in as the data with a read grant,
            // and the taken time is added only when known, which onCreate then reads as null.
            if (file != null) intent.putExtra(EXTRA_FILE, file)
            if (uri != null) {
                intent.data = uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            intent.putExtra(EXTRA_NAME, name)
            if (takenAtMs != null) intent.putExtra(EXTRA_TAKEN, takenAtMs)
            return intent
        }
    }
}
