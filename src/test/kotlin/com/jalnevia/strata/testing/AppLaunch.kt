package com.jalnevia.strata.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.jalnevia.strata.R
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.hoststubs.HostProviders
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app started as a phone's launcher starts it: the package's MAIN/LAUNCHER entry resolved through
 * the package manager (an alias names its target), the app's server setting pointed at the stub
 * server through the app's own settings, the host's stand-ins registered.
 */
object AppLaunch {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The launcher's intent for the package's MAIN/LAUNCHER entry [entry] (the manifest holds two: the
     * Files icon MainActivity and the Gallery icon GalleryLauncher, both aliases) and the activity it
     * resolves to.
     */
    fun launcherIntent(entry: String = "MainActivity"): Pair<Intent, Class<out Activity>> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo }
            .single { it.name == "${app.packageName}.$entry" }
        val intent = launcher.setClassName(app.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent to Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
    }

    /** The activity the last start made; one JVM runs every test, while a phone's new process would hold none. */
    private var last: ActivityController<out Activity>? = null

    /** Starts the launcher entry against [server] (or the app's default server) and lets it settle. */
    fun start(server: StubServer?, intent: Intent? = null, entry: String = "MainActivity"): ActivityController<out Activity> {
        last?.let { runCatching { it.pause().stop().destroy() } }
        HostProviders.install(app)
        forgetEarlierApplication()
        WorkRuns.install(app)
        if (server != null) AppSettings(app).serverUrl = server.baseUrl
        val (launch, activity) = launcherIntent(entry)
        val controller = Robolectric.buildActivity(activity, intent ?: launch).setup().also { last = it }
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** Signs in through the sign-in screen as a user types it, and waits for the drive listing. */
    fun signIn(activity: Activity, user: String, password: String) {
        untilOnMain { activity.findViewById<View>(R.id.signInButton)?.isShown == true }
        activity.findViewById<TextView>(R.id.usernameInput).text = user
        activity.findViewById<TextView>(R.id.passwordInput).text = password
        activity.findViewById<View>(R.id.signInButton).performClick()
        untilOnMain({ screenText(activity) }) { activity.findViewById<View>(R.id.signInButton)?.isShown != true }
    }

    /** The text of every shown view on the screen, one per line, as a user reads it. */
    fun screenText(activity: Activity): String = buildList {
        fun walk(view: View) {
            if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
            if (view is TextView && view.text.isNotBlank()) add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }.joinToString("\n")
}
