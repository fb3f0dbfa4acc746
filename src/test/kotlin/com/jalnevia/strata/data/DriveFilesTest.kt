/*
 * Drives StrataRepository against StubServer through folders, uploads, renames, downloads, the
 * trash and the offline queue. Each test signs in first. names lists a folder with a trailing
 * slash on directories, so one list can compare both kinds of entry. The queue test reads
 * LocalCacheDatabase's DAO directly to see which queued operations survive a replay.
 */
package com.jalnevia.strata.data

import android.os.Environment
import com.jalnevia.strata.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Browsing and managing the drive, and the offline queue, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriveFilesTest {
    /**
     * Names come in the order listFiles returns them.
     */
    private fun StrataRepository.names(path: String = "") =
        runBlocking { listFiles(DriveLocation(path)) }.map { if (it.is_dir) it.name + "/" else it.name }

    @Test
    fun folderUploadRenameAndDownload() = StubServer("alice:$PASSWORD").use { server ->
        val app = appAgainst(server).apply { signIn() }
        runBlocking {
            app.createFolder("Docs")
            app.uploadDocument(phoneFile("notes.txt", "first draft"), "Docs")
            // A null folder uploads into the root.
            app.uploadDocument(phoneFile("b.txt", "b"), null)
            assertEquals(listOf("Docs/", "b.txt"), app.names())
            // rename takes the full path and a bare new name; the file stays in Docs.
            app.rename("Docs/notes.txt", "plan.txt")
            assertEquals(listOf("plan.txt"), app.names("Docs"))
            assertEquals("first draft", app.downloadToCache("Docs/plan.txt", null).readText())
            val saved = app.downloadToDownloads("Docs/plan.txt", null)
            assertEquals("plan.txt", saved.displayName)
            // saved.location is relative to external storage, where the copy is read back.
            assertEquals("first draft", File(Environment.getExternalStorageDirectory(), saved.location).readText())
        }
    }

    @Test
    fun trashRestoreAndDeleteForGood() = StubServer("alice:$PASSWORD").use { server ->
        val app = appAgainst(server).apply { signIn() }
        runBlocking {
            app.uploadDocument(phoneFile("a.txt", "a"), null)
            app.uploadDocument(phoneFile("b.txt", "b"), null)
            app.trashFile("a.txt")
            app.trashFile("b.txt")
            assertEquals(listOf("a.txt", "b.txt"), app.listTrash().map { it.name })
            app.restoreFromTrash("a.txt")
            // b.txt is deleted by its path inside .trash, so it is gone for good rather than
            // restored.
            app.deleteFile(".trash/b.txt")
            assertEquals(emptyList<String>(), app.listTrash().map { it.name })
            // The .trash folder itself shows up in the root listing.
            assertEquals(listOf(".trash/", "a.txt"), app.names())
        }
    }

    @Test
    fun queuedOperationsReplayDroppingRefusedOnesAndKeepingUnsentOnes() =
        StubServer("alice:$PASSWORD").use { server ->
            val app = appAgainst(server).apply { signIn() }
            val queue = LocalCacheDatabase.get(RuntimeEnvironment.getApplication()).vaultCacheDao()
            runBlocking {
                app.queueUpload(phoneFile("a.txt", "a"), "Inbox")
                app.queuePathOperation("trash", "missing.txt")
                // Trashing missing.txt is refused with 404, and replay throws that error.
                assertEquals(404, thrownBy<StrataApiException> { app.replayQueuedOperations() }.httpStatus)
                // The upload queued before the refused operation still reached the server.
                assertEquals(listOf("a.txt"), app.names("Inbox"))
                // Both operations have left the queue, the refused one included.
                assertEquals(emptyList<QueuedOperationEntity>(), queue.listQueuedOperations())

                app.queuePathOperation("trash", "Inbox/a.txt")
                // With the server closed, replay does not throw; the unsent operation stays queued
                // with status retry.
                server.close()
                app.replayQueuedOperations()
                val kept = queue.listQueuedOperations().single()
                assertEquals("retry", kept.status)
                // The kept operation is deleted at the end.
                queue.deleteQueuedOperation(kept.id)
            }
        }
}
