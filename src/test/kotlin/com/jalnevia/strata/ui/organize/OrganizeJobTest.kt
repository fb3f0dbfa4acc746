/*
 * Drives the organize feature end to end against a StubServer that holds alice's drive. signIn
 * seeds an Inbox folder with dated files and returns a signed-in repository. One test walks
 * OrganizeViewModel from start through review and apply to a Finished screen, then undoes the run.
 * The other test calls the organize client directly under an undo window of 0 and checks that undo
 * is refused. The await helper pumps the main looper and polls the screen state, so each step
 * waits for the one before it.
 */
package com.jalnevia.strata.ui.organize

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.appAgainst
import com.jalnevia.strata.data.signIn
import com.jalnevia.strata.data.thrownBy
import com.jalnevia.strata.organize.OrganizeClient
import com.jalnevia.strata.organize.OrganizeOptions
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.undoOrganizeSnapshot
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Organize a folder against the stub server: plan, review, apply and undo, as the app runs them. */
@RunWith(RobolectricTestRunner::class)
class OrganizeJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each file's date becomes its modified time at noon UTC. The expected groups below follow
     * from these days: the PDF's 2023 date puts it under Documents/2023, and both photos go under
     * Photos/2024.
     */
    private val inbox = mapOf("IMG_0001.jpg" to "2024-03-01", "IMG_0002.jpg" to "2024-03-02", "notes.pdf" to "2023-11-20")

    /** A path on alice's drive, where the server keeps it. */
    private fun StubServer.drive(path: String) = File(dataDir, "users/alice/drive/$path")

    /** Puts the folder Inbox on the drive (two photos and a document, dated) and signs in. */
    private fun signIn(server: StubServer): StrataRepository {
        inbox.forEach { (name, day) ->
            server.drive("Inbox/$name").apply { parentFile!!.mkdirs(); writeText("content of $name") }
                .setLastModified(Instant.parse("${day}T12:00:00Z").toEpochMilli())
        }
        return appAgainst(server).apply { signIn() }
    }

    /**
     * Polls for up to 20 seconds. Each round runs 100 ms of main-looper work so posted state
     * updates land, fails at once on a Failed screen, and returns the first non-null value that
     * pick gives. Otherwise it sleeps 20 ms so background threads can move on.
     */
    private fun <T> OrganizeViewModel.await(pick: (OrganizeScreen?) -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = screen.value
            if (now is OrganizeScreen.Failed) error("Organize failed: ${now.message}")
            pick(now)?.let { return it }
            Thread.sleep(20)
        }
        error("still on ${screen.value}")
    }

    @Test
    fun folderIsPlannedReviewedAppliedAndUndone() = StubServer("alice:$PASSWORD").use { server ->
        val repository = signIn(server)
        assertTrue("the menus' gate", runBlocking { repository.serverFeatures() }.organize)
        val model = OrganizeViewModel(app, SavedStateHandle())
        model.start(OrganizeOptions(path = "Inbox", sort = true, rename = true, duplicates = true))
        val review = model.await { (it as? OrganizeScreen.Review)?.review }
        assertEquals(
            mapOf("Documents/2023" to listOf("2023-11-20 notes.pdf"),
                "Photos/2024" to listOf("2024-03-01 IMG_0001.jpg", "2024-03-02 IMG_0002.jpg")),
            review.groups.associate { group -> group.folder to group.ops.map { it.newName } },
        )
        // Kept before apply so the source and target paths can be checked on disk afterwards.
        val ops = review.plan.ops

        model.apply()
        val finished = model.await { it as? OrganizeScreen.Finished }
        assertEquals(3, finished.result.applied)
        ops.forEach { op ->
            assertTrue(op.to, server.drive(op.to!!).isFile)
            assertFalse(op.path, server.drive(op.path).exists())
        }

        // Undo goes through the organize client with the run id from the Finished screen, not
        // through the view model.
        val undone = runBlocking { undoOrganizeSnapshot(repository.organize(), finished.runId) }
        assertEquals("undone", undone.run.state)
        assertEquals(3, undone.run.result.undone)
        // The Inbox holds exactly its three original names again, so both the moves and the
        // date-prefixed renames were reversed.
        assertEquals(inbox.keys, server.drive("Inbox").list()!!.toSet())
    }

    @Test
    fun expiredUndoIsReportedAndChangesNothing() = StubServer("alice:$PASSWORD", options = listOf("--undo-window", "0")).use { server ->
        val client = signIn(server).organize()
        val moved = runBlocking {
            val runId = client.start(OrganizeOptions(path = "Inbox", rename = false)).runId
            val plan = client.follow(runId, whileIn = setOf("planning")).plan!!
            client.apply(runId, plan.ops.map { it.opId })
            client.follow(runId, whileIn = setOf("applying"))
            plan.ops.map { it.to!! }
        }
        // Exactly one run is in the history; single would throw otherwise.
        val run = runBlocking { client.history() }.single()
        assertFalse(run.canUndo)

        val refused = thrownBy<StrataApiException> { undoOrganizeSnapshot(client, run.runId) }
        assertEquals(OrganizeClient.CODE_UNDO_EXPIRED, refused.code)
        moved.forEach { assertTrue(it, server.drive(it).isFile) }
    }
}
