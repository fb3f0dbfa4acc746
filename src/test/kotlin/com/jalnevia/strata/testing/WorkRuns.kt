package com.jalnevia.strata.testing

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** WorkManager as the tests drive it: its test instance, and the unique work the app enqueued run to its end. */
object WorkRuns {
    fun install(context: Context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Lets the unique work [name] run, its constraints met, until every request under it has
     * finished (or [timeoutMs] passes); returns the last one and prunes them, so the name is fresh
     * for the next run.
     */
    fun finish(context: Context, name: String, timeoutMs: Long = 60_000): WorkInfo {
        val wm = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = wm.getWorkInfosForUniqueWork(name).get()
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) {
                wm.pruneWork().result.get()
                return infos.last()
            }
            Thread.sleep(100)
        }
        fail("$name did not finish")
        throw AssertionError()
    }
}
