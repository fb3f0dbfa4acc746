/*
 * Drives EditorActivity under Robolectric with native graphics, opened by the intent that the
 * viewer's Edit builds, and checks each tool end to end: crop with Auto and a filter then save,
 * tap and brush erase, the Scriber, compare and revert. photo draws a 400×300 picture and writes
 * it where the viewer caches drive previews. open starts the activity and waits until the view
 * model holds a preview. Tools and menu items are driven through their views and the toolbar menu.
 * Results are read from EditorViewModel's current state and LiveData, MediaStore, and the stub
 * server's data directory. The tests that call the server sign in first; the others install
 * HostProviders.
 */
package com.jalnevia.strata.ui.editor

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.jalnevia.strata.R
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.data.appAgainst
import com.jalnevia.strata.data.signIn
import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.forgetEarlierApplication
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The photo editor as the viewer's Edit opens it (EditLambda's intent), tool by tool. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w480dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A photo the viewer fetched into its cache, drawn by [draw]. */
    private fun photo(name: String, draw: Canvas.() -> Unit): File {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { Canvas(this).draw() }
        // The preview cache's drive folder; the parent folders are created first.
        val file = File(app.cacheDir, "strata_preview/drive/$name").apply { parentFile!!.mkdirs() }
        // A .png name is saved losslessly, so the stripes keep exact colours for the erase test's
        // exact comparisons. Other names are saved as JPEG at quality 100.
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file
    }

    /** Opens the editor on [file] with the extras EditLambda gives a drive photo, once the photo shows. */
    private fun open(file: File, driveFolder: String? = null): Pair<EditorActivity, EditorViewModel> {
        // The drive folder extra is added only when given. The save test uses it to expect an
        // upload into that folder.
        val intent = EditorActivity.intent(app, file.absolutePath, null, file.name, 1_700_000_000_000L)
        if (driveFolder != null) intent.putExtra(EditorActivity.EXTRA_DRIVE_FOLDER, driveFolder)
        forgetEarlierApplication()
        // visible() attaches and lays out the views, which the erase test needs to read the
        // preview's image matrix.
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().visible().get()
        val vm = ViewModelProvider(activity)[EditorViewModel::class.java]
        // Returns only once the preview LiveData holds a bitmap, so tools act on a loaded photo.
        untilOnMain({ "the photo" }) { vm.preview.value != null }
        return activity to vm
    }

    private fun EditorActivity.tool(id: Int) = findViewById<View>(id).performClick()

    /**
     * Performs the toolbar item and fails the test if no menu item handled it.
     */
    private fun EditorActivity.menu(id: Int) =
        assertTrue(findViewById<MaterialToolbar>(R.id.edToolbar).menu.performIdentifierAction(id, 0))

    /**
     * Erase results are read only once nothing is working and busy is false.
     */
    private fun EditorViewModel.idle() = working.value == null && busy.value == false

    /** Stripes of green and blue, 8 px each, as a backdrop the erase must continue. */
    private fun Canvas.stripes() {
        // One stripe per 8 px: x / 8 is even for green, so x 0–7 is green, 8–15 blue, 16–23 green.
        val paint = Paint()
        for (x in 0 until 400 step 8) {
            paint.color = if (x / 8 % 2 == 0) GREEN else BLUE
            drawRect(x.toFloat(), 0f, x + 8f, 300f, paint)
        }
    }

    @Test
    fun cropAutoAndFilterSaveTheCroppedJpegToPicturesAndTheDriveFolder() {
        StubServer("alice:$PASSWORD").use { server ->
            appAgainst(server).signIn()
            // A dull blue-grey ramp: Auto finds contrast and colour to add.
            val file = photo("IMG_0001.jpg") {
                val paint = Paint()
                for (x in 0 until 400) {
                    // v rises from 90 at x 0 to 159 at x 399 (90 + 70 × 399 / 400, in integer
                    // arithmetic).
                    val v = 90 + 70 * x / 400
                    paint.color = Color.rgb(v, v + 10, v + 30)
                    drawLine(x.toFloat(), 0f, x.toFloat(), 300f, paint)
                }
            }
            val (editor, vm) = open(file, driveFolder = "Photos")

            // A square crop of 400×300 keeps a 300-px-wide band, 0.75 of the width, centred: left
            // 0.125, right 0.875, full height.
            editor.findViewById<ChipGroup>(R.id.edAspects).children.first { it.tag == Aspect.SQUARE }.performClick()
            editor.tool(R.id.edToolAdjust)
            editor.tool(R.id.edAuto)
            // Auto works in the background, so the test waits until the adjustments stop being the
            // identity.
            untilOnMain({ "auto" }) { !vm.current.adjust.isIdentity }
            editor.tool(R.id.edToolFilters)
            val tiles = editor.findViewById<LinearLayout>(R.id.edFilters)
            // The filter tiles are indexed by Filter ordinal.
            tiles.getChildAt(Filter.MONO.ordinal).performClick()
            val edited = vm.current
            assertEquals(CropRect(0.125f, 0f, 0.875f, 1f), edited.crop)
            assertEquals(Filter.MONO, edited.filter)

            // Undo takes back only the filter; the crop and Auto stay. MONO is then chosen again
            // before saving.
            editor.menu(R.id.edMenuUndo)
            assertEquals(edited.copy(filter = Filter.NONE), vm.current)
            tiles.getChildAt(Filter.MONO.ordinal).performClick()

            editor.menu(R.id.edMenuSave)
            // Waits for the saved value; the view model's message goes into the failure text.
            untilOnMain({ "saved: " + vm.message.value }) { vm.saved.value != null }
            val resolver = app.contentResolver
            val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val saved = resolver.query(
                images,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH),
                null, null, null,
            )!!.use { rows ->
                assertTrue(rows.moveToFirst())
                // The saved name is the original base name, then "_edited_", eight digits,
                // underscore, four digits, and ".jpg".
                assertTrue(rows.getString(1), rows.getString(1).matches(Regex("IMG_0001_edited_\\d{8}_\\d{4}\\.jpg")))
                // The trailing slash of RELATIVE_PATH is trimmed before comparing.
                assertEquals("Pictures/Strata", rows.getString(2).trimEnd('/'))
                ContentUris.withAppendedId(images, rows.getLong(0))
            }
            val bytes = resolver.openInputStream(saved)!!.use { it.readBytes() }
            val jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // The square crop of the 300-px-high photo gives 300×300.
            assertEquals(300 to 300, jpeg.width to jpeg.height)
            val c = jpeg.getPixel(150, 150)
            // The mono filter makes red and blue equal, give or take 12 for JPEG rounding.
            assertTrue("grey: ${Integer.toHexString(c)}", abs(Color.red(c) - Color.blue(c)) <= 12)

            // The copy went up to the photo's drive folder.
            val uploaded = File(server.dataDir, "users/alice/drive/Photos").listFiles().orEmpty()
            // Exactly one file went up, and it has the same length as the saved JPEG.
            assertEquals(listOf(bytes.size.toLong()), uploaded.map { it.length() })
        }
    }

    @Test
    fun erasingAnObjectByTapAndABlotByBrushFillsThemFromTheStripes() {
        HostProviders.install(app)
        // A red disc of radius 40 at (120, 150) and a yellow one of radius 10 at (300, 150), over
        // the stripes, saved as PNG.
        val file = photo("IMG_0002.png") {
            stripes()
            drawCircle(120f, 150f, 40f, Paint().apply { color = Color.RED })
            drawCircle(300f, 150f, 10f, Paint().apply { color = Color.YELLOW })
        }
        val (editor, vm) = open(file)
        editor.tool(R.id.edToolErase)
        val brush = editor.findViewById<BrushView>(R.id.edBrush)
        val preview = editor.findViewById<ImageView>(R.id.edPreview)
        // Where a point of the photo shows, once the erase panel has taken its place.
        fun onScreen(x: Float, y: Float): Pair<Float, Float> {
            // Waits for layout first, because opening the erase panel changes the preview's size.
            untilOnMain { !preview.isLayoutRequested }
            val m = FloatArray(9).also { preview.imageMatrix.getValues(it) }
            // Maps a photo point to view coordinates with the ImageView's matrix: padding +
            // translation + coordinate × scale.
            return preview.paddingLeft + m[Matrix.MTRANS_X] + x * m[Matrix.MSCALE_X] to preview.paddingTop + m[Matrix.MTRANS_Y] + y * m[Matrix.MSCALE_Y]
        }
        fun touch(action: Int, at: Pair<Float, Float>) {
            val now = SystemClock.uptimeMillis()
            // Sends the event straight to the brush view, with the same down and event times.
            brush.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.first, at.second, 0))
        }

        editor.tool(R.id.edEraseTap)
        // A tap at the red disc's centre, which must add one erased area.
        touch(MotionEvent.ACTION_DOWN, onScreen(120f, 150f))
        touch(MotionEvent.ACTION_UP, onScreen(120f, 150f))
        untilOnMain({ "tap erase: " + vm.message.value }) { vm.current.erased.size == 1 && vm.idle() }

        // Switches to the toggle group's first mode that is not tap, for a stroke.
        editor.findViewById<MaterialButtonToggleGroup>(R.id.edEraseModes).children.first { it.id != R.id.edEraseTap }.performClick()
        // A stroke from x 296 to 304 along y 150, across the yellow disc.
        touch(MotionEvent.ACTION_DOWN, onScreen(296f, 150f))
        touch(MotionEvent.ACTION_MOVE, onScreen(304f, 150f))
        touch(MotionEvent.ACTION_UP, onScreen(304f, 150f))
        untilOnMain({ "brush erase: " + vm.message.value }) { vm.current.erased.size == 2 && vm.idle() }

        val erased = vm.erased!!
        // The box x 60–319, y 100–199 covers both discs. Every pixel inside either disc must now
        // be exactly a stripe colour, with no red or yellow left.
        for (y in 100 until 200) for (x in 60 until 320) {
            if (hypot(x - 120.0, y - 150.0) > 40 && hypot(x - 300.0, y - 150.0) > 10) continue
            val c = erased.getPixel(x, y)
            assertTrue("($x,$y) ${Integer.toHexString(c)}", c == GREEN || c == BLUE)
        }
    }

    @Test
    fun scriberAppliesThePlanTheServerMakesOfTheWords() {
        StubServer("alice:$PASSWORD").use { server ->
            appAgainst(server).signIn()
            // A flat brownish-grey photo.
            val (editor, vm) = open(photo("IMG_0003.jpg") { drawColor(Color.rgb(120, 110, 100)) })
            editor.tool(R.id.edToolScriber)
            // The stub server's plan for this request is brightness +10 and the mono filter. The
            // status shows ed_scriber_done formatted with that summary.
            editor.findViewById<TextInputEditText>(R.id.edScriberInput).setText("a bit brighter, and black and white")
            editor.tool(R.id.edScriberAsk)
            untilOnMain({ "the Scriber's answer" }) { vm.scriber.value != null }

            assertEquals(10, vm.current.adjust.brightness)
            assertEquals(Filter.MONO, vm.current.filter)
            assertEquals(
                editor.getString(R.string.ed_scriber_done, "brightness +10, mono filter"),
                editor.findViewById<TextView>(R.id.edScriberStatus).text.toString(),
            )
        }
    }

    @Test
    fun compareShowsTheOriginalWhileHeldAndRevertIsUndoable() {
        HostProviders.install(app)
        val (editor, vm) = open(photo("IMG_0004.png") { stripes() })
        editor.tool(R.id.edToolFilters)
        editor.findViewById<LinearLayout>(R.id.edFilters).getChildAt(Filter.NOIR.ordinal).performClick()
        // Waits until noir has changed pixel (4, 4), which was green in the first stripe.
        untilOnMain({ "noir" }) { vm.preview.value!!.getPixel(4, 4) != GREEN }
        val preview = editor.findViewById<ImageView>(R.id.edPreview)
        val compare = editor.findViewById<View>(R.id.edCompare)
        // Touches the compare view at (1, 1); only the action changes between calls.
        fun hold(action: Int) = compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

        hold(MotionEvent.ACTION_DOWN)
        // While compare is held, the preview shows the original bitmap instance; on release, it
        // shows the current preview again.
        assertSame(vm.original, (preview.drawable as BitmapDrawable).bitmap)
        hold(MotionEvent.ACTION_UP)
        assertSame(vm.preview.value, (preview.drawable as BitmapDrawable).bitmap)

        // Revert returns the default EditState and hides compare, and undo brings the NOIR filter
        // back.
        editor.menu(R.id.edMenuRevert)
        assertEquals(EditState(), vm.current)
        assertEquals(View.GONE, compare.visibility)
        editor.menu(R.id.edMenuUndo)
        assertEquals(Filter.NOIR, vm.current.filter)
    }

    private companion object {
        /**
         * The exact stripe colours; the erase test compares filled pixels with these values.
         */
        val GREEN = Color.rgb(0, 160, 0)
        val BLUE = Color.rgb(0, 0, 192)
    }
}
