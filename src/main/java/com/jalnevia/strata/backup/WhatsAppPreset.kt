package com.jalnevia.strata.backup

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.net.URLDecoder
import java.util.Locale

/**
 * The WhatsApp folders strata offers for backup: WhatsApp and WhatsApp
 * Business, addressed through their local Android/media folders.
 */
object WhatsAppPreset {

    /** One WhatsApp variant and where it keeps its files. */
    data class Variant(val packageName: String, val label: String, val folderPath: String) {
        /** The scan set name derived from [label]. */
        val set: String get() = BackupSets.folder(label)

        /** The `relative_path` prefix of the variant's media folder. */
        val packagePrefix: String get() = "Android/media/$packageName/"
    }

    val WHATSAPP = Variant("com.whatsapp", "WhatsApp", "Android/media/com.whatsapp/WhatsApp")
    val BUSINESS = Variant("com.whatsapp.w4b", "WhatsApp Business", "Android/media/com.whatsapp.w4b/WhatsApp Business")

    val VARIANTS: List<Variant> = listOf(WHATSAPP, BUSINESS)

    /** The variant whose scan set is [set], or null. */
    fun variantForSet(set: String): Variant? = VARIANTS.find { it.set == set }

    /**
     * Variants installed, as seen by [isInstalled] — a seam so tests can decide
     * the PackageManager side without a device.
     */
    fun installed(isInstalled: (String) -> Boolean): List<Variant> = VARIANTS.filter { isInstalled(it.packageName) }

    /** Which of [VARIANTS] are installed, per the platform PackageManager. */
    fun installed(context: Context): List<Variant> = installed { isPackageInstalled(context, it) }

    /** Whether the package [name] is visible to the PackageManager. */
    internal fun isPackageInstalled(context: Context, name: String): Boolean =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(name, 0)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * The `EXTRA_INITIAL_URI` for this variant: the primary-storage tree of its
     * folder.
     */
    fun initialUri(variant: Variant): String =
        "content://${EXTERNAL_STORAGE_AUTHORITY}/tree/" +
            encode("primary:" + variant.folderPath)

    /** Percent-encodes [text] byte by byte, keeping ASCII letters and digits. */
    fun encode(text: String): String =
        buildString {
            for (byte in text.toByteArray(Charsets.UTF_8)) {
                val c = (byte.toInt() and 0xff).toChar()
                if (c.isLetterOrDigit() && c.code < 0x80 || c in "-_.~") {
                    append(c)
                } else {
                    append('%').append("%02X".format(Locale.ROOT, byte.toInt() and 0xff))
                }
            }
        }

    /**
     * The primary-storage path a picked tree grants access to, or null when the
     * tree is not on primary external storage.
     */
    fun primaryPathOfTree(treeUri: String): String? {
        if (!treeUri.startsWith("$PRIMARY_TREE_PREFIX")) return null
        val documentId = URLDecoder.decode(
            treeUri.removePrefix(PRIMARY_TREE_PREFIX).substringBefore('/').replace("+", "%2B"),
            "UTF-8"
        )
        if (!documentId.startsWith("primary:")) return null
        return documentId.removePrefix("primary:").trim('/')
    }

    /**
     * The folder prefixes the photo scan must ignore, because an enabled
     * WhatsApp tree set covers their files.
     */
    fun photoSkipPrefixes(folders: List<FolderSetConfig>, enabledSets: Collection<String>): List<String> {
        val prefixes = linkedSetOf<String>()
        for (config in folders) {
            val variant = variantForSet(config.set) ?: continue
            if (config.set !in enabledSets) continue
            // Trees outside primary storage have no path to skip.
            val tree = primaryPathOfTree(config.treeUri) ?: continue
            val normalized = variant.packagePrefix.trimEnd('/')
            if (tree.equals(variant.folderPath, ignoreCase = true) ||
                tree.equals(normalized, ignoreCase = true)
            ) {
                // The tree covers the variant's folder, so skip its whole package subtree.
                prefixes += variant.packagePrefix
            } else if (tree.isNotEmpty()) {
                prefixes += "$tree/"
            }
        }
        return prefixes.toList()
    }

    /** Whether the photo scan must skip this `relative_path` because a tree set covers it. */
    fun skipsPhoto(relativePath: String, prefixes: List<String>): Boolean {
        if (prefixes.isEmpty()) return false
        var normalized = relativePath.trimStart('/')
        if (!normalized.endsWith('/')) normalized = "$normalized/"
        return prefixes.any { normalized.startsWith(it, ignoreCase = true) }
    }

    /** The earliest hour a run covering a WhatsApp set may start. */
    const val EARLIEST_HOUR = 3

    /**
     * The hour the run is scheduled for: the configured hour clamped to 0..23,
     * but no earlier than [EARLIEST_HOUR] when any of [sets] is a WhatsApp set.
     */
    fun scheduledHour(backupHour: Int, sets: Collection<String>): Int {
        val hour = backupHour.coerceIn(0, 23)
        return if (sets.any { isWhatsAppSet(it) } && hour < EARLIEST_HOUR) EARLIEST_HOUR else hour
    }

    /** Whether [set] is one of WhatsApp's own trees, and thus starts no earlier than [EARLIEST_HOUR]. */
    fun isWhatsAppSet(set: String): Boolean = variantForSet(set) != null

    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val PRIMARY_TREE_PREFIX =
        "content://$EXTERNAL_STORAGE_AUTHORITY/tree/"
}
