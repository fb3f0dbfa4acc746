/*
 * One object serves every ModuleInstall client, and a shared set of feature names, guarded by its
 * own lock, marks modules as installed. No module code is fetched, and an install only posts two
 * progress updates and a completion to the main looper.
 */
package com.jalnevia.strata.hoststubs

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse.AvailabilityStatus
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in host: Google Play Services on the phone, which Robolectric lacks. Robolectric shadows,
 * registered by the start (src/test/resources/robolectric.properties), never by the app: Play Services
 * is present, and ModuleInstall downloads an optional module on request (progress, then completed)
 * and keeps it for the rest of the run.
 */
object HostPlayServices {
    private val installed = HashSet<String>()

    @Implements(GoogleApiAvailability::class)
    class Availability {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    @Implements(ModuleInstall::class)
    class Install {
        companion object {
            @JvmStatic
            @Implementation
            fun getClient(context: Context): ModuleInstallClient = Client
        }
    }

    private fun names(apis: Collection<OptionalModuleApi>) = apis.flatMap { api -> api.optionalFeatures.map { it.name } }

    private object Client : ModuleInstallClient {
        override fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> {
            val here = synchronized(installed) { installed.containsAll(names(apis.asList())) }
            return Tasks.forResult(
                ModuleAvailabilityResponse(here, if (here) AvailabilityStatus.STATUS_ALREADY_AVAILABLE else AvailabilityStatus.STATUS_READY_TO_DOWNLOAD),
            )
        }

        override fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> {
            val wanted = names(request.apis)
            if (synchronized(installed) { installed.containsAll(wanted) }) return Tasks.forResult(ModuleInstallResponse(0, true))
            val listener = request.listener
            val main = Handler(Looper.getMainLooper())
            // The download reports half, then all of its bytes, then completes.
            for ((state, done) in listOf(InstallState.STATE_DOWNLOADING to 512L, InstallState.STATE_DOWNLOADING to 1024L)) {
                main.post { listener?.onInstallStatusUpdated(ModuleInstallStatusUpdate(SESSION, state, done, 1024L, 0)) }
            }
            main.post {
                synchronized(installed) { installed.addAll(wanted) }
                listener?.onInstallStatusUpdated(ModuleInstallStatusUpdate(SESSION, InstallState.STATE_COMPLETED, 1024L, 1024L, 0))
            }
            return Tasks.forResult(ModuleInstallResponse(SESSION, false))
        }

        override fun unregisterListener(listener: InstallStatusListener): Task<Boolean> = Tasks.forResult(true)

        /**
         * These three fail their Task with UnsupportedOperationException, and getApiKey throws at
         * once; Play Services carries them out.
         */
        override fun deferredInstall(vararg apis: OptionalModuleApi): Task<Void> = unsupported()

        override fun getInstallModulesIntent(vararg apis: OptionalModuleApi): Task<ModuleInstallIntentResponse> = unsupported()

        override fun releaseModules(vararg apis: OptionalModuleApi): Task<Void> = unsupported()

        override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException("no Google API key here")

        private fun <T> unsupported(): Task<T> = Tasks.forException(UnsupportedOperationException("not used by the app"))
    }

    private const val SESSION = 1
}
