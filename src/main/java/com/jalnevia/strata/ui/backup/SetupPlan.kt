package com.jalnevia.strata.ui.backup

import android.os.Build
import com.jalnevia.strata.backup.AudioFolders
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.MediaAccess
import com.jalnevia.strata.data.ClientConfig
import com.jalnevia.strata.nativebridge.DenialCause
import com.jalnevia.strata.nativebridge.InstallSource
import com.jalnevia.strata.nativebridge.RestrictedSettings

/**
 * What to ask for, and in what order — the whole of setup's permission logic, kept free of
 * `Context` so it can be tested without an emulator.
 */
object SetupPlan {
    /**
     * The categories the user opts into explicitly. Everything else in
     * [com.jalnevia.strata.backup.BackupSets.FIXED] is taken from the defaults.
     */
    val OPT_IN = listOf("messages", "calls")

    const val READ_SMS = "android.permission.READ_SMS"
    const val READ_CALL_LOG = "android.permission.READ_CALL_LOG"

    /** The opt-ins to offer: only a device with telephony is offered messages and calls. */
    fun optIns(facts: SetupFacts): List<String> = if (facts.hasTelephony) OPT_IN else emptyList()

    /** The default sets that are not opt-ins, plus the opt-ins the user chose. */
    fun sets(config: ClientConfig, optedIn: Set<String>): Set<String> =
        (config.defaults.androidSets
            .filter { it in BackupSets.FIXED && it !in OPT_IN } +
            optedIn.filter { it in OPT_IN })
            .toCollection(LinkedHashSet())

    /** A fully-resolved destination for the account, ready to enrol. */
    fun destination(config: ClientConfig, optedIn: Set<String>, id: String, label: String, nowMs: Long): DestinationConfig {
        val defaults = config.defaults
        // Always enabled with a 24-hour interval, whatever the defaults say. The enable time comes
        // from the caller rather than being read here.
        return DestinationConfig(
            id = id,
            kind = "strata",
            label = label,
            sets = sets(config, optedIn),
            scheduleEnabled = true,
            intervalHours = 24,
            // Everything else comes from the configured defaults.
            autoPhotos = defaults.autoPhotos,
            createdAt = nowMs,
            wifiOnly = defaults.wifiOnly,
            chargingOnly = defaults.chargingOnly,
            retention = defaults.retention,
            backupHour = defaults.backupHour,
            mediaFolders = defaults.mediaFolders,
        )
    }

    /** The permission steps the chosen sets need, in the order they are asked. */
    fun permissionSteps(sets: Set<String>, facts: SetupFacts): List<PermissionStep> = ArrayList<PermissionStep>().apply {
        // Steps follow this fixed order whatever the order of the sets: media, audio, contacts,
        // calendar, messages, calls, then notifications. A set with no branch here adds no step.
        if ("photos" in sets) {
            // Reading a photo's location also needs ACCESS_MEDIA_LOCATION, which exists from API 29.
            val perms = MediaAccess.photoPermissions(facts.sdkInt) +
                if (facts.sdkInt >= Build.VERSION_CODES.Q) listOf(ACCESS_MEDIA_LOCATION) else emptyList()
            add(PermissionStep(GROUP_MEDIA, perms))
        }
        if ("audio" in sets) {
            add(PermissionStep(GROUP_AUDIO, listOf(AudioFolders.permission(facts.sdkInt))))
        }
        if ("contacts" in sets) add(PermissionStep(GROUP_CONTACTS, listOf(READ_CONTACTS)))
        if ("calendar" in sets) add(PermissionStep(GROUP_CALENDAR, listOf(READ_CALENDAR)))
        if ("messages" in sets) add(PermissionStep(GROUP_MESSAGES, listOf(READ_SMS)))
        if ("calls" in sets) add(PermissionStep(GROUP_CALLS, listOf(READ_CALL_LOG)))
        // Asked whatever sets were chosen, only from API 33, where POST_NOTIFICATIONS is a runtime
        // permission, and only when not yet granted.
        if (facts.sdkInt >= Build.VERSION_CODES.TIRAMISU && !facts.notificationsGranted) {
            add(PermissionStep(GROUP_NOTIFICATIONS, listOf(POST_NOTIFICATIONS)))
        }
    }

    /**
     * Why READ_SMS was denied, diagnosed by [RestrictedSettings], or null when the results hold no
     * answer for it.
     */
    fun smsDenial(
        sdkInt: Int,
        results: Map<String, Boolean>,
        showRationale: Boolean,
        askedBefore: Boolean,
        source: InstallSource,
    ): DenialCause? = results[READ_SMS]?.let {
        // Runs only when the results hold an answer for READ_SMS; that answer is passed as the
        // grant.
        RestrictedSettings.diagnosePermission(
            sdkInt = sdkInt,
            permission = READ_SMS,
            granted = it,
            showRationale = showRationale,
            askedBefore = askedBefore,
            source = source,
        )
    }

    /**
     * Drops every set whose permission was not granted, and turns auto-photos off when photos
     * did not stay on.
     */
    fun applyGrants(config: DestinationConfig, granted: Set<String>, sdkInt: Int): DestinationConfig {
        // Sets with no branch below need no permission and always stay. Photos stay when
        // MediaAccess.keepsSetOn accepts the grant state of its permissions plus partial visual
        // access.
        val kept = config.sets.filter { set ->
            when (set) {
                "photos" -> MediaAccess.keepsSetOn(
                    sdkInt,
                    (MediaAccess.photoPermissions(sdkInt) + "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                        .associateWith { it in granted },
                )
                "contacts" -> READ_CONTACTS in granted
                "messages" -> READ_SMS in granted
                "calendar" -> READ_CALENDAR in granted
                "audio" -> AudioFolders.permission(sdkInt) in granted
                "calls" -> READ_CALL_LOG in granted
                else -> true
            }
        }.toCollection(LinkedHashSet())
        // Auto-photos can only be turned off here, never on: it stays true only if it was already
        // true and photos survived. The kept sets keep their order.
        return config.copy(sets = kept, autoPhotos = config.autoPhotos && "photos" in kept)
    }

    /**
     * GROUP_MESSAGES and GROUP_CALLS use the same names as the opt-ins in OPT_IN.
     */
    const val GROUP_MESSAGES = "messages"
    const val GROUP_CALLS = "calls"
    const val READ_CONTACTS = "android.permission.READ_CONTACTS"
    const val READ_CALENDAR = "android.permission.READ_CALENDAR"
    const val GROUP_MEDIA = "media"
    const val GROUP_AUDIO = "audio"
    const val GROUP_CONTACTS = "contacts"
    const val GROUP_CALENDAR = "calendar"
    const val GROUP_NOTIFICATIONS = "notifications"
    const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /** Needed to read a photo's location metadata. */
    const val ACCESS_MEDIA_LOCATION = "android.permission.ACCESS_MEDIA_LOCATION"

    /** Whether the phone still applies battery optimization to Strata. */
    fun needsBatteryGuidance(facts: SetupFacts): Boolean = !facts.batteryUnrestricted
}
