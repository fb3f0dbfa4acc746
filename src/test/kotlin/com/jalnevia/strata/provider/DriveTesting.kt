package com.jalnevia.strata.provider

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * What the drive tests share: the phone's stand-ins, a user signed in to the stub server through
 * the app's own repository (as the sign-in screen does), and a test WorkManager for uploads.
 */
object DriveTesting {
    /** Signs in as ann (password pw), the user the tests start the stub server with. */
    fun signIn(context: Context, server: StubServer) {
        HostProviders.install(context)
        runBlocking { StrataRepository(context).login(server.baseUrl, LoginRequest("ann", "pw", "local")) }
        DriveAccess.reset()
    }

    /** Runs all work queued so far (the uploads; their network constraint met) and waits for it to end. */
    fun runUploads(context: Context): List<WorkInfo> {
        val manager = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = manager.getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos
            check(System.currentTimeMillis() < deadline) { "uploads did not finish: $infos" }
            Thread.sleep(50)
        }
    }
}
