/*
 * Checks block transfers against the stub server's block store. Uploads go through
 * drive.uploader() with a local file, a target path, a time, a base version and a CollisionPolicy.
 * Reads go through DriveFiles. Each test signs in afresh and takes the current DriveAccess. It
 * then checks the fields the upload returns, and also the files written straight into the server's
 * data directory, whose drive and blocks folders sit under the user's folder.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.testing.StubServer
import java.io.File
import java.io.FileNotFoundException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules block uploads and reads rest on, against the stub server's block store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BlockTransferTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer("ann:pw")
    private lateinit var drive: DriveAccess
    /**
     * The signed-in user's drive folder as the stub server stores it; the assertions read uploaded
     * bytes straight from here.
     */
    private val onServer get() = File(server.dataDir, "users/ann/drive")

    @Before
    fun signIn() {
        DriveTesting.signIn(context, server)
        drive = DriveAccess.current(context)!!
    }

    @After
    fun stop() {
        DriveAccess.reset()
        server.close()
    }

    /**
     * Writes the bytes to a cache file and returns it. Reusing a name overwrites the earlier file,
     * which the conflict test does for each save of a.txt.
     */
    private fun local(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /** A file of several blocks goes up once; the same bytes under another name send nothing. */
    @Test
    fun blocksTheServerHoldsAreNotSentAgain() = runBlocking {
        // Seeded random bytes, 5 MiB long, so the content is the same on every run and spans more
        // than one block, as the refs check at the end confirms.
        val bytes = Random(7).nextBytes(5 * 1024 * 1024)
        val first = drive.uploader().upload(local("big.bin", bytes), "big.bin", 1.0, null, CollisionPolicy.UNIQUE_NAME)
        val again = drive.uploader().upload(local("copy.bin", bytes), "copy.bin", 1.0, null, CollisionPolicy.UNIQUE_NAME)

        assertEquals(bytes.size.toLong(), first.uploadedBytes)
        // Zero uploaded bytes shows the second upload only referred to blocks already stored, yet
        // the whole file still appears on the server under the new name.
        assertEquals(0L, again.uploadedBytes)
        assertArrayEquals(bytes, File(onServer, "copy.bin").readBytes())
        assertTrue(drive.blocks.blockmap("copy.bin").refs()!!.size > 1)
    }

    /** A save whose base version is no longer the server's becomes a conflict copy beside it. */
    @Test
    fun aStaleBaseBecomesAConflictCopy() = runBlocking {
        val first = drive.uploader().upload(local("a.txt", "one".toByteArray()), "a.txt", 1.0, "", CollisionPolicy.CONFLICT_COPY)
        // This save's base is the first save's version, which is still the server's current
        // version, so it replaces the content with "two".
        drive.uploader().upload(local("a.txt", "two".toByteArray()), "a.txt", 2.0, first.version, CollisionPolicy.CONFLICT_COPY)
        // Same base again, but the server is now at the second save's version, so this save is
        // stale and lands under a new name beginning "a (conflict ".
        val stale = drive.uploader().upload(local("a.txt", "three".toByteArray()), "a.txt", 3.0, first.version, CollisionPolicy.CONFLICT_COPY)

        assertTrue(stale.renamed)
        assertTrue(stale.path, stale.path.startsWith("a (conflict "))
        assertEquals("two", File(onServer, "a.txt").readText())
        assertEquals("three", File(onServer, stale.path).readText())
    }

    /** A block that arrives damaged fails the read and leaves no partial file behind. */
    @Test
    fun aDamagedBlockFailsTheRead() = runBlocking {
        drive.uploader().upload(local("a.txt", "intact".toByteArray()), "a.txt", 1.0, null, CollisionPolicy.UNIQUE_NAME)
        val hash = drive.blocks.blockmap("a.txt").refs()!!.single().sha256
        // Overwrites the stored block, which sits in a folder named by the first two characters of
        // its SHA-256 hash, so its data no longer matches the hash.
        File(server.dataDir, "users/ann/blocks/${hash.take(2)}/$hash").writeText("broken")
        // Drops the local drive state, so the read below has to fetch the block from the server
        // rather than use anything held on the device.
        File(context.cacheDir, "strata_drive").deleteRecursively()

        try {
            DriveFiles(drive).openForRead("a.txt")
            fail("a damaged block was accepted")
        } catch (expected: BlockIntegrityException) {
        }
        // Lists the files left in the local drive state outside any blocks folder; none of them
        // may be a .part file from the failed read.
        val left = File(context.cacheDir, "strata_drive").walk().filter { it.isFile && !it.path.contains("/blocks/") }.toList()
        assertFalse(left.toString(), left.any { it.name.endsWith(".part") })
        // A path that was never uploaded fails with FileNotFoundException, an error separate from
        // the integrity failure above.
        try {
            DriveFiles(drive).openForRead("missing.txt")
            fail("a missing file was read")
        } catch (expected: FileNotFoundException) {
        }
    }
}
