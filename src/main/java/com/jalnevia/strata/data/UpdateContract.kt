package com.jalnevia.strata.data

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * In-app update contract.
 *
 * Pure / Android-free (Gson only) so it is unit-testable. Implements the
 * `strata-downloads/1` schema:
 *   - fetch `<server>/downloads/manifest.v1.json`;
 *   - update is advertised iff `version_code > installed`;
 *   - `required = installed < min_supported` (forced block, else dismissible).
 */
object UpdateContract {

    const val SCHEMA = "strata-downloads/1"
    const val CLIENT_KEY = "android"
    const val MANIFEST_PATH = "/downloads/manifest.v1.json"

    // Snooze ladder: a dismissible update re-prompts after 24h; once the snooze count reaches
    // SNOOZES_BEFORE_LONG it escalates to 7d.
    const val SNOOZE_SHORT_MS: Long = 24L * 60 * 60 * 1000
    const val SNOOZE_LONG_MS: Long = 7L * 24 * 60 * 60 * 1000
    const val SNOOZES_BEFORE_LONG: Int = 3

    private val gson = Gson()

    /** Absolute manifest URL derived from the user's base URL (origin path). */
    fun manifestUrl(baseUrl: String): String = ShareContract.serverOrigin(baseUrl) + MANIFEST_PATH

    fun parse(json: String): DownloadsManifest? = try {
        gson.fromJson(json, DownloadsManifest::class.java)
    } catch (e: JsonSyntaxException) {
        null
    }

    /**
     * Decide whether to advertise an update. Returns null if no newer version, the
     * schema is unrecognized (treated as "no update"), or the android block, its
     * version name or the download URL is missing.
     */
    fun evaluate(
        manifest: DownloadsManifest?,
        baseUrl: String,
        installedVersionCode: Int,
        installedVersionName: String,
    ): UpdateDecision? {
        val m = manifest ?: return null
        // Unknown schema -> no update.
        if (m.schema != null && m.schema != SCHEMA) return null
        val release = m.clients?.get(CLIENT_KEY) ?: return null
        val targetCode = release.version_code ?: return null
        // Newness is judged by version code alone, and only a strictly higher code counts.
        if (targetCode <= installedVersionCode) return null                      // not newer

        val targetName = release.version?.takeIf { it.isNotBlank() } ?: return null
        // A direct url wins over store_url; store_url is only the fallback download link.
        val download = absoluteUrl(baseUrl, release.url ?: release.store_url) ?: return null
        // Compared by version name, not code. Installed "1.4.0" vs min "v1.5" gives [1,4,0] <
        // [1,5], so required. No min_supported means never required.
        val required = release.min_supported?.let { compareVersions(installedVersionName, it) < 0 } ?: false

        return UpdateDecision(
            version = targetName,
            versionCode = targetCode,
            downloadUrl = download,
            required = required,
            notes = release.notes?.takeIf { it.isNotBlank() },
            sizeBytes = release.size_bytes,
            sha256 = release.sha256?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) },
            signed = release.signed,
            storeUrl = release.store_url?.takeIf { it.startsWith("https://") },
        )
    }

    /** Component-wise version compare tolerant of a leading `v` and non-numeric suffixes (-rc1). */
    fun compareVersions(a: String, b: String): Int {
        // Each segment keeps only its leading digits, so "2.0-rc1" reads as [2,0,0] and equals
        // "2.0". Missing segments count as 0, so "1.2" equals "1.2.0".
        fun parts(v: String): List<Int> = v.trim().removePrefix("v")
            .split('.', '-')
            .map { seg -> seg.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Blank or missing URLs resolve to null; absolute https URLs are kept as-is, absolute
     * http URLs are kept only when they point at the server origin itself (otherwise null),
     * and relative ones are resolved against the server origin.
     */
    private fun absoluteUrl(baseUrl: String, url: String?): String? {
        val value = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val origin = ShareContract.serverOrigin(baseUrl)
        return when {
            // A plain-http link is accepted only when it sits under the server origin.
            value.startsWith("https://") -> value
            value.startsWith("http://") ->
                value.takeIf { it == origin || it.startsWith("$origin/") }
            else -> origin + (if (value.startsWith("/")) value else "/$value")
        }
    }

    /**
     * Snooze gate: the update shows if its version code differs from the snoozed one,
     * or the snooze window has elapsed.
     */
    fun shouldPrompt(decision: UpdateDecision, snoozedVersionCode: Int, snoozedUntilMs: Long, nowMs: Long): Boolean =
        decision.versionCode != snoozedVersionCode || nowMs >= snoozedUntilMs

    /**
     * Ladder step: next snooze window. When this snooze brings the count to [SNOOZES_BEFORE_LONG]
     * or more, the window is 7d; otherwise 24h. Required updates always get 24h.
     */
    fun snoozeUntil(nowMs: Long, previousSnoozes: Int, required: Boolean): Long {
        // Required updates ignore the count and always stay on the short window.
        if (required) return nowMs + SNOOZE_SHORT_MS
        val next = previousSnoozes + 1
        // previousSnoozes 1 gives next 2 and a 24h window; previousSnoozes 2 gives next 3 and a 7d
        // window.
        return nowMs + if (next >= SNOOZES_BEFORE_LONG) SNOOZE_LONG_MS else SNOOZE_SHORT_MS
    }
}
