package com.jalnevia.strata.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Installing a downloaded APK.
 *
 * The download is checked against the installed app, then written into a
 * system PackageInstaller session and committed. The result comes back to
 * UpdateInstallReceiver.
 */
object ApkInstaller {

    /** The broadcast Android sends when an install finishes or waits. */
    const val ACTION_STATUS = "com.jalnevia.strata.update.INSTALL_STATUS"
    /**
     * Extras put on the status intent so the receiver knows which version the result is for.
     */
    const val EXTRA_VERSION_CODE = "strata_version_code"
    const val EXTRA_VERSION_NAME = "strata_version_name"

    /**
     * The package that delivered this copy of Strata, or null when none is
     * recorded or the lookup fails. getInstallSourceInfo is used from
     * Android 11 onwards, getInstallerPackageName before that.
     */
    fun installerOf(context: Context): String? = runCatching {
        val pm = context.packageManager
        // API 30 is Android 11, where getInstallSourceInfo first exists.
        if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()

    /**
     * Check the download before letting the OS installer see it: it must be
     * this app, at the expected version, and share a signer with the installed
     * copy when both signer sets are known.
     */
    fun checkArchive(context: Context, apk: File, versionCode: Int) {
        val pm = context.packageManager

        // Null when the file cannot be parsed as a package, which is reported as a failure rather
        // than passed on.
        val archive = archiveInfo(pm, apk)
            ?: throw UpdateFailure("the download is not an Android package")

        if (archive.packageName != context.packageName) {
            throw UpdateFailure("the download is not Strata (${archive.packageName})")
        }

        // From API 28 longVersionCode also carries versionCodeMajor in its upper 32 bits. A
        // nonzero major therefore never equals versionCode, e.g. major 1 with code 105 gives
        // 4294967401, not 105.
        val size = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode
                   else @Suppress("DEPRECATION") archive.versionCode.toLong()
        if (size != versionCode.toLong()) {
            throw UpdateFailure("the download is version $size, not $versionCode")
        }

        // installedInfo returns null if the lookup fails, so installed is empty and the signer
        // check below is skipped.
        val installed = signers(installedInfo(pm, context.packageName))
        val offered = signers(archive)
        // One shared certificate digest is enough. The signing history covers earlier
        // certificates, so an update signed after a key rotation still matches.
        if (installed.isNotEmpty() && offered.isNotEmpty() && installed.intersect(offered).isEmpty()) {
            throw UpdateFailure("the download is not signed with Strata's release certificate")
        }
    }

    /**
     * Hand the file to the system installer. If anything goes wrong the
     * session is abandoned and an [UpdateFailure] is thrown.
     */
    fun commit(context: Context, apk: File, versionCode: Int, versionName: String) {
        val installer = context.packageManager.packageInstaller

        // MODE_FULL_INSTALL replaces the whole package. setAppPackageName limits the session to
        // this package name.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            // Lets the installer size its staging space before writing anything.
            setSize(apk.length())
            // From Android 12, ask for the update to go ahead without a confirmation prompt where allowed.
            if (Build.VERSION.SDK_INT >= 31) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }

        // Outside the try, so a failure here propagates unwrapped and no session is left to
        // abandon.
        val sessionId = installer.createSession(params)
        try {
            // use closes the session after commit; the commit itself carries on in the system.
            installer.openSession(sessionId).use { session ->
                session.openWrite("strata.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 65536) }
                    // Forces the written bytes to storage before commit reads them.
                    session.fsync(out)
                }

                // Carries the version being installed back to the receiver.
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction(ACTION_STATUS)
                    .putExtra(EXTRA_VERSION_CODE, versionCode)
                    .putExtra(EXTRA_VERSION_NAME, versionName)

                // From Android 12 a PendingIntent must declare mutability. Mutable lets the
                // installer add EXTRA_STATUS and the other result extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0

                // sessionId as request code keeps each session's PendingIntent distinct, so
                // FLAG_UPDATE_CURRENT cannot overwrite another session's version extras.
                session.commit(
                    PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender
                )
            }
        } catch (e: Exception) {
            // Wrapped so an error while abandoning cannot hide the original one.
            runCatching { installer.abandonSession(sessionId) }
            throw UpdateFailure("Android did not accept the package: ${e.message}")
        }
    }

    // ---------------------------------------------------------------- signatures

    private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? {
        // GET_SIGNING_CERTIFICATES exists from API 28 and fills signingInfo; older releases fill
        // signatures.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // API 33 takes flags as PackageInfoFlags; the int overload is deprecated there.
        return if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.path, flags)
        }
    }

    /**
     * Null when the package lookup throws, e.g. NameNotFoundException.
     */
    private fun installedInfo(pm: PackageManager, packageName: String) = runCatching {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, flags)
        }
    }.getOrNull()

    /**
     * Returns SHA-256 hex digests of the certificates, so signers compare by content.
     */
    private fun signers(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val certs = if (Build.VERSION.SDK_INT >= 28) {
            // signingInfo can be null, which gives an empty set.
            info.signingInfo?.let {
                // Several signers: take them all; a single signer: take its whole certificate history.
                if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: return emptySet()

        return certs.map { UpdatePolicy.sha256Hex(it.toByteArray().inputStream()) }.toSet()
    }
}
