package com.jalnevia.strata.platform

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jalnevia.strata.backup.KeepSpaceFreeWorker

/**
 * Frees phone space each time an activity of the app comes to the screen: it enqueues
 * [KeepSpaceFreeWorker], which does nothing unless keep-free is on and absorbs repeated requests.
 */
class KeepSpaceFreeOnOpen : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        runCatching { KeepSpaceFreeWorker.enqueue(activity.applicationContext) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
