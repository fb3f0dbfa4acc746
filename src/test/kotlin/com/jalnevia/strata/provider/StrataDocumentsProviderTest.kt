package com.jalnevia.strata.provider

import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnevia.strata.hoststubs.DocumentsProviderFront
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.WorkRuns
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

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
        DocumentsFront.register(context)

        assertEquals(setOf("docs"), names(DocumentIds.ROOT_DOCUMENT).keys)
        assertEquals(mapOf("notes.txt" to 21L), names(DocumentIds.forPath("docs")))
        val notes = DocumentsContract.buildDocumentUri(DocumentIds.AUTHORITY, DocumentIds.forPath("docs/notes.txt"))
        assertEquals("hello from the server", resolver.openInputStream(notes)!!.use { it.readBytes().decodeToString() })

        val docs = DocumentsContract.buildDocumentUri(DocumentIds.AUTHORITY, DocumentIds.forPath("docs"))
        val draft = DocumentsContract.createDocument(resolver, docs, "text/plain", "draft.txt")!!
        assertEquals(DocumentIds.forPath("docs/draft.txt"), DocumentsContract.getDocumentId(draft))
        resolver.openOutputStream(draft, "w")!!.use { it.write("written in the Files app".toByteArray()) }

        untilOnMain({ "the upload to be queued" }) { uploadsQueued() }
        assertTrue(DriveTesting.runUploads(context).all { it.state == WorkInfo.State.SUCCEEDED })
        assertEquals("written in the Files app", File(onServer, "draft.txt").readText())

        // A fresh device state reads it back from its blocks.
        DriveAccess.reset()
        File(context.cacheDir, "strata_drive").deleteRecursively()
        File(context.filesDir, "strata_drive").deleteRecursively()
        assertEquals("written in the Files app", resolver.openInputStream(draft)!!.use { it.readBytes().decodeToString() })
    }

    private fun uploadsQueued() = WorkManager.getInstance(context).getWorkInfosByTag(DriveUploadWorker.TAG).get().isNotEmpty()
}

/**
 * Registers the app's documents provider under its authority, as the manifest does, behind a plain
 * front (as the app never inserts, updates or deletes through it, those answer nothing).
 */
class DocumentsFront : DocumentsProviderFront(StrataDocumentsProvider()) {
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        fun register(context: Context): DocumentsFront = Robolectric.buildContentProvider(DocumentsFront::class.java)
            .create(ProviderInfo().apply {
                authority = DocumentIds.AUTHORITY
                name = StrataDocumentsProvider::class.java.name
                packageName = context.packageName
                // What the manifest gives it and DocumentsProvider.attachInfo demands.
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }).get()
    }
}
