package com.jalnevia.strata.restore

import com.google.gson.JsonParser

/**
 * The "apps to reinstall" list of an app-data restore: what this device is
 * missing, as store links.
 *
 * Unparsable or malformed input yields an empty list.
 */
object AppsReinstall {
    const val PLAY = "com.android.vending"
    const val GALAXY = "com.sec.android.app.samsungapps"
    const val AMAZON = "com.amazon.venezia"

    /**
     * apps.json items minus what the target has installed and minus this app
     * itself, as store links, unique per package and sorted by label.
     *
     * @param installed packages installed on the target
     * @param ownPackage this app's own package, never suggested to itself
     */
    fun missing(appsJson: String, installed: Set<String>, ownPackage: String): List<AppLink> {
        // A parse failure becomes null here, so bad JSON returns an empty list instead of
        // throwing.
        val root = runCatching { JsonParser.parseString(appsJson) }.getOrNull()
        if (root == null || !root.isJsonObject) return emptyList()
        // A missing or non-array "items" also returns an empty list.
        val items = root.asJsonObject.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        // distinctBy keeps the first item per package. The sort ignores case and keeps input order
        // for equal labels.
        return items
            .mapNotNull { item ->
                if (!item.isJsonObject) return@mapNotNull null
                val json = item.asJsonObject
                val pkg = json.text("package")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                if (pkg in installed || pkg == ownPackage) return@mapNotNull null
                // Without a label, the package name is used as the label.
                link(pkg, json.text("label") ?: pkg, json.text("installer"))
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * One app's links. The source's own installer picks the store (Play,
     * Galaxy Store, Amazon); anything else lands on `market://` with the Play
     * web link.
     */
    fun link(packageName: String, label: String, installer: String?): AppLink {
        val web = "https://play.google.com/store/apps/details?id=$packageName"
        // The installer must match exactly. Null or any other value falls to Play links with no
        // store package.
        return when (installer) {
            PLAY -> AppLink(packageName, label, installer, "market://details?id=$packageName", PLAY, web)
            GALAXY -> AppLink(
                packageName, label, installer, "samsungapps://ProductDetail/$packageName",
                GALAXY, "https://galaxystore.samsung.com/detail/$packageName",
            )
            AMAZON -> AppLink(
                packageName, label, installer, "amzn://apps/android?p=$packageName",
                AMAZON, "https://www.amazon.com/gp/mas/dl/android?p=$packageName",
            )
            // unknown or missing installer: Play links
            else -> AppLink(packageName, label, installer, "market://details?id=$packageName", null, web)
        }
    }
}
