package com.jalnevia.strata.backup.sets

import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.gson.JsonObject

import java.io.File
import java.io.OutputStream

/**
 * Emits one record per launcher-visible app (pure metadata, no APK blobs): package, label,
 * version, installer and a store link to re-install it. The bundle is a single
 * `application/json` file.
 */
class AppsSource(context: Context, workDir: File) : GeneratedSource(context, workDir) {

    override val set = "apps"
    override val fileName = "apps.json"
    override val mime = "application/json"

    override fun generate(out: OutputStream): Int {
        val pm = context.packageManager
        // Packages that have a launcher activity.
        val launcherPackages = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        ).map { it.activityInfo.packageName }.distinct()

        // Sorting makes the same set of installed apps produce the same output.
        val entries = launcherPackages
            .sorted()  // deterministic order
            .mapNotNull { pkg ->
                runCatching {
                    @Suppress("DEPRECATION")
                    val pi = pm.getPackageInfo(pkg, 0)
                    // getInstallSourceInfo exists only from API 30; older releases use the
                    // deprecated call.
                    val installer: String? = if (Build.VERSION.SDK_INT >= 30) {
                        pm.getInstallSourceInfo(pkg).installingPackageName
                    } else {
                        @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
                    }
                    JsonObject().apply {
                        addProperty("package", pkg)
                        // Falls back to the package name when there is no application info.
                        addProperty("label", pi.applicationInfo?.loadLabel(pm)?.toString() ?: pkg)
                        addProperty("version_name", pi.versionName)
                        // longVersionCode is available from API 28; before that the int
                        // versionCode is widened.
                        addProperty(
                            "version_code",
                            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong(),
                        )
                        // The installer key is left out when it is unknown, and storeLink then
                        // gives the Google Play URL.
                        if (installer != null) addProperty("installer", installer)
                        addProperty("first_install_time", pi.firstInstallTime)
                        addProperty("store_link", storeLink(pkg, installer))
                    }
                }.getOrNull()
            }

        return writeArchive(out, "strata-apps", entries.asSequence())
    }

    companion object {
        /**
         * The store listing URL to re-install [packageName]. Resolves to the store the app was
         * installed from: Samsung Galaxy Store for Samsung installs, the Amazon Appstore for
         * Amazon ones, and Google Play for everything else.
         */
        fun storeLink(packageName: String, installer: String?): String = when (installer) {
            "com.sec.android.app.samsungapps" -> "samsungapps://ProductDetail/$packageName"
            "com.amazon.venezia" -> "amzn://apps/android?p=$packageName"
            else -> "https://play.google.com/store/apps/details?id=$packageName"
        }
    }
}
