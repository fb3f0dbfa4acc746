package com.jalnevia.strata.ui.subject

import android.content.ClipboardManager
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jalnevia.strata.R
import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.testing.untilOnMain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Copy subject from the viewer's long-press: the sheet finds the subject and copies it as a PNG. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CopySubjectTest {

    /** The sheet of the viewer's long-press on a red disc on a grey wall, once it has found the disc. */
    private fun sheet(): SubjectSheet {
        val photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.rgb(128, 128, 128))
            drawCircle(80f, 60f, 30f, Paint().apply { color = Color.RED })
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        HostProviders.install(activity)
        val sheet = SubjectSheet.of(photo, 80f, 60f, "IMG_0001.jpg")
        sheet.show(activity.supportFragmentManager, SubjectSheet.TAG)
        untilOnMain({ "subject: " + sheet.view?.findViewById<TextView>(R.id.sjStatus)?.text }) {
            sheet.view?.findViewById<View>(R.id.sjActions)?.visibility == View.VISIBLE
        }
        return sheet
    }

    @Test
    fun copiedSubjectIsPngWithTransparentBackground() {
        val sheet = sheet()
        sheet.requireView().findViewById<View>(R.id.sjCopy).performClick()
        val clipboard = sheet.requireContext().getSystemService(ClipboardManager::class.java)
        untilOnMain({ "clip" }) { clipboard.primaryClip != null }

        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        val bytes = sheet.requireContext().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), bytes.copyOf(4))
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The disc trimmed to its bounds and a padding of 4: about 61 + 8 a side.
        assertTrue("${png.width}x${png.height}", png.width in 60..72 && png.height in 60..72)
        assertEquals(0, Color.alpha(png.getPixel(0, 0)))
        assertEquals(Color.RED, png.getPixel(png.width / 2, png.height / 2))
    }

    @Test
    fun stickerIsSavedToPicturesAsPng() {
        val sheet = sheet()
        sheet.requireView().findViewById<View>(R.id.sjSticker).performClick()
        val status = sheet.requireView().findViewById<TextView>(R.id.sjStatus)
        val saved = sheet.getString(R.string.sj_sticker_saved, "Strata Stickers")
        untilOnMain({ "sticker: " + status.text }) { status.text == saved }

        val resolver = sheet.requireContext().contentResolver
        resolver.query(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH),
            null, null, null,
        )!!.use { rows ->
            assertTrue(rows.moveToFirst())
            assertEquals("IMG_0001_subject.png", rows.getString(1))
            assertEquals("Pictures/Strata Stickers", rows.getString(2).trimEnd('/'))
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), rows.getLong(0))
            val png = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            assertEquals(0, Color.alpha(png.getPixel(0, 0)))
        }
    }
}
