/*
 * Decides whether a denied SMS permission or a missing SMS role is likely held back by restricted
 * settings, and steers the user to App info. Callers gather the SDK level, grant state, rationale
 * flag, prior-ask flag and installSource, then pass them to diagnosePermission or diagnoseRole.
 * Both diagnoses share mayBeRestricted. A RESTRICTED_SETTING result can be answered with
 * showExplainer, whose positive button opens appInfoIntent.
 */
package com.jalnevia.strata.nativebridge

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnevia.strata.R

/**
 * Android 13's restricted settings: diagnosing why an SMS permission or role
 * request does nothing, and sending the user to App info to allow it.
 */
object RestrictedSettings {
    /** First SDK level with restricted settings. */
    const val FIRST_SDK = 33

    const val FIX_VALUE = "restricted_settings"

    const val READ_SMS = Manifest.permission.READ_SMS

    const val ROLE_SMS = "android.app.role.SMS"

    /** Permissions that restricted settings may hold back. */
    val GUARDED: Set<String> =
        setOf(
            READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
        )

    /** Installers whose installs are not treated as possibly restricted. */
    val TRUSTED_INSTALLERS: Set<String> =
        setOf(
            "com.android.vending",
            "com.sec.android.app.samsungapps",
            "com.huawei.appmarket",
            "com.xiaomi.market",
            "com.heytap.market",
            "com.oppo.market",
        )

    /**
     * True on SDK 33 and up for any installer outside TRUSTED_INSTALLERS, including a null
     * installer when the lookup failed or none was recorded.
     */
    fun mayBeRestricted(
        sdkInt: Int,
        source: InstallSource,
    ): Boolean = sdkInt >= FIRST_SDK && source.installer !in TRUSTED_INSTALLERS

    /**
     * Branch order matters: a rationale flag wins over the restricted guess, and the restricted
     * check runs before askedBefore. For example, READ_SMS not granted, no rationale, asked
     * before, null installer gives RESTRICTED_SETTING on SDK 33 but DENIED_PERMANENTLY on SDK 32.
     */
    fun diagnosePermission(
        sdkInt: Int,
        permission: String,
        granted: Boolean,
        showRationale: Boolean,
        askedBefore: Boolean,
        source: InstallSource,
    ): DenialCause =
        when {
            granted -> DenialCause.GRANTED
            showRationale -> DenialCause.DENIED
            permission in GUARDED && mayBeRestricted(sdkInt, source) -> DenialCause.RESTRICTED_SETTING
            // Reached only with no rationale and restriction ruled out; a prior ask then means a
            // permanent refusal, while a first-time case stays DENIED.
            askedBefore -> DenialCause.DENIED_PERMANENTLY
            else -> DenialCause.DENIED
        }

    fun diagnoseRole(
        sdkInt: Int,
        held: Boolean,
        source: InstallSource,
    ): DenialCause =
        when {
            held -> DenialCause.GRANTED
            // Roles have no rationale or ask history here, so any unheld role on SDK 33+ from an
            // untrusted installer reads as restricted.
            mayBeRestricted(sdkInt, source) -> DenialCause.RESTRICTED_SETTING
            else -> DenialCause.DENIED
        }

    /** Who installed this app; lookup failures leave the fields null. */
    fun installSource(context: Context): InstallSource {
        val packageManager = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getInstallSourceInfo can throw NameNotFoundException; the failure becomes a null
            // info and so null fields.
            val info = runCatching { packageManager.getInstallSourceInfo(context.packageName) }.getOrNull()
            // packageSource exists only from SDK 33, so it stays null on SDK 30 to 32.
            InstallSource(
                info?.installingPackageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && info != null) info.packageSource else null,
            )
        } else {
            // Before SDK 30 only the deprecated installer-name lookup exists, so packageSource is
            // always null on this path.
            @Suppress("DEPRECATION")
            val installer = runCatching { packageManager.getInstallerPackageName(context.packageName) }.getOrNull()
            InstallSource(installer, null)
        }
    }

    /**
     * NEW_TASK lets this intent start from a non-Activity context too.
     */
    fun appInfoIntent(packageName: String): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun isGranted(
        context: Context,
        permission: String,
    ): Boolean = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Explain restricted settings and offer to open App info, falling back to
     * the Settings app when App info cannot be opened.
     */
    fun showExplainer(
        activity: Activity,
        onClosed: () -> Unit = {},
    ) {
        // onClosed runs on every dismissal, whether a button was pressed or the dialog was
        // cancelled.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.nb_restricted_title)
            .setMessage(R.string.nb_restricted_body)
            .setPositiveButton(R.string.nb_restricted_open) { _, _ ->
                try {
                    activity.startActivity(appInfoIntent(activity.packageName))
                } catch (e: ActivityNotFoundException) {
                    // Falls back to the main Settings screen when no activity handles App info.
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }.setNegativeButton(R.string.nb_restricted_later, null)
            .setOnDismissListener { onClosed() }
            .show()
    }
}
