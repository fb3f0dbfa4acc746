package com.jalnevia.strata.update

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.testing.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ReadingFileDataSource::class])
class UpdateWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    private val installer get() = context.packageManager.packageInstaller

    @Before
    fun pointAtTheServer() {
        AppSettings(context).serverUrl = server.baseUrl
    }

    @After
    fun stop() = server.close()

    /**
     * Offers update/strata-15.apk: this app's package at version code 15, linked by aapt from a
     * manifest alone and signed (v2) with a throwaway key, as a phone needs a package to be.
     */
    private fun offer(signed: Boolean) {
        val apk = File(server.dataDir, "downloads/strata-15.apk").apply { parentFile!!.mkdirs() }
        javaClass.getResourceAsStream("/update/strata-15.apk")!!.use { input -> apk.outputStream().use { input.copyTo(it) } }
        if (signed) File(apk.path + ".sig").writeText("c2lnbmF0dXJl")
        File(server.dataDir, "downloads-manifest.json").writeText(
            """{"schema": "strata-downloads/1", "clients": {"android": {"version": "1.8.0", "version_code": 15,
               "url": "/downloads/strata-15.apk", "size_bytes": ${apk.length()},
               "sha256": "${UpdatePolicy.sha256Hex(apk)}", "signed": $signed}}}""",
        )
    }

    private fun run(manual: Boolean): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<UpdateWorker>(context)
            .setInputData(workDataOf(UpdateWorker.KEY_MANUAL to manual))
            .build()
            .doWork()
    }

    /** The scheduled check downloads an unsigned build, checks its hash and hands it to the installer. */
    @Test
    fun takesAnUnsignedUpdateToTheInstaller() {
        offer(signed = false)

        assertEquals(ListenableWorker.Result.success(), run(manual = false))
        val session = installer.allSessions.single()
        assertEquals(context.packageName, session.appPackageName)
        assertTrue(UpdateFiles(context).apk(15).isFile)
    }

    /** No release key is known to the app, so a build the list marks as signed never reaches the installer. */
    @Test
    fun refusesASignedUpdate() {
        offer(signed = true)

        assertEquals(ListenableWorker.Result.failure(), run(manual = true))
        assertTrue(installer.allSessions.isEmpty())
        assertFalse(UpdateFiles(context).apk(15).exists())
        assertFalse(UpdateFiles(context).part(15).exists())
    }
}
