/*
 * Exercises the documents provider only through the ContentResolver, as the Files app does, with a
 * stub server and a test WorkManager behind it. Document ids for drive paths come from
 * DocumentIds, and ids for backed-up photos grouped by month come from GalleryIds. Writes reach
 * the server later: after a write, upload work tagged DriveUploadWorker.TAG appears, and the test
 * waits for it and runs it with DriveTesting.runUploads. Gallery listings load in the background,
 * so loaded() repeats the query until the cursor no longer reports EXTRA_LOADING.
 */
package com.jalnevia.strata.provider

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.core.os.bundleOf
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnevia.strata.backup.BackupPhone
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StrataDocumentsProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer("ann:pw")
    private val resolver get() = context.contentResolver

    @Before
    fun signIn() {
        WorkRuns.install(context)
        DriveTesting.signIn(context, server)
    }

    @After
    fun stop() {
        DriveAccess.reset()
        server.close()
    }

    /**
     * Maps each child's display name to its size, or to null where the size column is null, so a
     * whole listing can be compared in one assertion.
     */
    private fun names(parentId: String): Map<String, Long?> =
        resolver.query(DocumentsContract.buildChildDocumentsUri(DocumentIds.AUTHORITY, parentId), null, null, null, null)!!
            .use { c ->
                buildMap {
                    while (c.moveToNext()) {
                        val size = c.getColumnIndex(Document.COLUMN_SIZE)
                        put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)), if (c.isNull(size)) null else c.getLong(size))
                    }
                }
            }

    /** The Files app lists a folder, opens a file, then creates and writes one that reaches the drive. */
    @Test
    fun listsReadsAndWritesThroughTheContentResolver() {
        val onServer = File(server.dataDir, "users/ann/drive/docs")
        onServer.mkdirs()
        File(onServer, "notes.txt").writeText("hello from the server")

        assertEquals(setOf("docs"), names(DocumentIds.ROOT_DOCUMENT).keys)
        // 21 is the byte length of "hello from the server", so the size column reports the server
        // file's size.
        assertEquals(mapOf("notes.txt" to 21L), names(DocumentIds.forPath("docs")))
        val notes = DocumentsContract.buildDocumentUri(DocumentIds.AUTHORITY, DocumentIds.forPath("docs/notes.txt"))
        assertEquals("hello from the server", resolver.openInputStream(notes)!!.use { it.readBytes().decodeToString() })

        val docs = DocumentsContract.buildDocumentUri(DocumentIds.AUTHORITY, DocumentIds.forPath("docs"))
        val draft = DocumentsContract.createDocument(resolver, docs, "text/plain", "draft.txt")!!
        // The new document's id follows the same path scheme as existing files: the parent's path,
        // a slash, then the display name.
        assertEquals(DocumentIds.forPath("docs/draft.txt"), DocumentsContract.getDocumentId(draft))
        resolver.openOutputStream(draft, "w")!!.use { it.write("written in the Files app".toByteArray()) }

        // Closing the stream does not upload at once, so this waits for work under the upload tag
        // before running it.
        untilOnMain({ "the upload to be queued" }) { uploadsQueued() }
        assertTrue(DriveTesting.runUploads(context).all { it.state == WorkInfo.State.SUCCEEDED })
        assertEquals("written in the Files app", File(onServer, "draft.txt").readText())

        // A fresh device state reads it back from its blocks.
        DriveAccess.reset()
        // Deletes both the cache copy and the files copy of the local drive state, so the read
        // below can only succeed by fetching the blocks from the server again.
        File(context.cacheDir, "strata_drive").deleteRecursively()
        File(context.filesDir, "strata_drive").deleteRecursively()
        assertEquals("written in the Files app", resolver.openInputStream(draft)!!.use { it.readBytes().decodeToString() })
    }

    /** The Files app searches the drive root by name, with the name in the query's Bundle. */
    @Test
    fun searchFindsAFileByItsName() {
        // The file name contains the query but the folder name does not, so only the file may
        // match.
        File(server.dataDir, "users/ann/drive/docs").apply { mkdirs() }.resolve("budget-2024.ods").writeText("figures")
        val search = DocumentsContract.buildSearchDocumentsUri(DocumentIds.AUTHORITY, DocumentIds.ROOT_ID, "budget")
        // The name goes in the QUERY_ARG_DISPLAY_NAME entry of the Bundle, even though the search
        // URI carries it too.
        val found = resolver.query(search, null, bundleOf(DocumentsContract.QUERY_ARG_DISPLAY_NAME to "budget"), null)!!
            .use { c -> List(c.count) { c.moveToNext(); c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)) } }
        assertEquals(listOf(DocumentIds.forPath("docs/budget-2024.ods")), found)
    }

    /**
     * After the app's own backup of three photos taken in two months, the gallery root lists both
     * months, a photo's thumbnail comes back as the Files app asks it (EXTRA_SIZE), and the photo
     * opens for reading with the phone's bytes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryRootListsEveryMonthAndServesThumbnailsAndPhotos() {
        BackupPhone.install()
        // Two photos fall in one month and one falls in another, so the root must list exactly two
        // month documents and the older month exactly one photo.
        BackupPhone.backUpPhotosTaken(mapOf("a.jpg" to "2024-02-03", "b.jpg" to "2024-02-20", "c.jpg" to "2023-11-11"))

        assertEquals(setOf(GalleryIds.forMonth("2024-02"), GalleryIds.forMonth("2023-11")), loaded(GalleryIds.ROOT_DOCUMENT))
        val photo = loaded(GalleryIds.forMonth("2023-11")).single()
        val uri = DocumentsContract.buildDocumentUri(DocumentIds.AUTHORITY, photo)
        // EXTRA_SIZE asks for a 96 by 96 thumbnail. The test only checks that the returned bytes
        // decode as a bitmap, which runs under the NATIVE graphics mode set on this test.
        val thumb = resolver.openTypedAssetFileDescriptor(uri, "image/*", bundleOf(ContentResolver.EXTRA_SIZE to Point(96, 96)))!!
            .use { BitmapFactory.decodeStream(it.createInputStream()) }
        assertNotNull(thumb)
        // The full read must return exactly the bytes BackupPhone.jpeg makes for green, which the
        // test expects for the one photo in the older month.
        assertArrayEquals(BackupPhone.jpeg(Color.GREEN), resolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    /** A gallery listing's document ids, once its background load has ended. */
    private fun loaded(parentId: String): Set<String> {
        var ids = emptySet<String>()
        // The ids from the last query are kept in the outer variable, so the ids that end the wait
        // are the ones returned.
        untilOnMain({ "the listing of $parentId" }) {
            resolver.query(DocumentsContract.buildChildDocumentsUri(DocumentIds.AUTHORITY, parentId), null, null, null, null)!!.use { c ->
                ids = List(c.count) { c.moveToNext(); c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)) }.toSet()
                // True only once loading has ended and at least one id came back, so an empty
                // listing that has finished loading keeps the wait going.
                !c.extras.getBoolean(DocumentsContract.EXTRA_LOADING) && ids.isNotEmpty()
            }
        }
        return ids
    }

    /**
     * True once any work with the upload worker's tag exists, whatever state that work is in.
     */
    private fun uploadsQueued() = WorkManager.getInstance(context).getWorkInfosByTag(DriveUploadWorker.TAG).get().isNotEmpty()
}
