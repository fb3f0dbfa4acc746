/*
 * Starts the app from its launcher entry against a StubServer that knows one user with the shared
 * PASSWORD, then checks the first screen and the file list after signing in. Each test opens its
 * server with use, so the server is closed even when an assertion throws.
 */
package com.jalnevia.strata

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.untilOnMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its launcher entry: a fresh state shows sign-in, and signing in lists the drive. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun freshStartShowsSignIn() = StubServer("alice:$PASSWORD").use { server ->
        val activity = AppLaunch.start(server).get()
        assertTrue(activity is StrataActivity)
        // The condition holds only once the sign-in button exists and is shown; a view not found
        // yet gives null, which counts as not shown.
        untilOnMain({ AppLaunch.screenText(activity) }) { activity.findViewById<View>(R.id.signInButton)?.isShown == true }
    }

    @Test
    fun signingInListsTheDrive() = StubServer("alice:$PASSWORD").use { server ->
        File(server.dataDir, "users/alice/drive/Notes").mkdirs()
        File(server.dataDir, "users/alice/drive/todo.txt").writeText("milk")
        val activity = AppLaunch.start(server).get()
        AppLaunch.signIn(activity, "alice", PASSWORD)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        untilOnMain({ AppLaunch.screenText(activity) }) { list.adapter!!.itemCount == 2 }
        assertTrue(AppLaunch.screenText(activity), AppLaunch.screenText(activity).contains("todo.txt"))
    }
}
