package com.jalnevia.strata.data

import java.util.Locale

/**
 * The single table of share caps + response→label mappings.
 * The caps below are **fallbacks** / UI hints only: whatever the server's
 * share policy advertises takes precedence over them.
 */
object ShareContract {
    // Fallback share limits, used when the policy advertises no value.
    const val LINK_TTL_MIN_SECONDS = 60L * 60L                 // 1 hour
    const val LINK_TTL_DEFAULT_SECONDS = 60L * 60L * 24L * 7L  // 7 days
    const val LINK_TTL_MAX_SECONDS = 60L * 60L * 24L * 30L     // 30 days
    const val LINK_PASSWORD_MIN_LENGTH = 6
    const val LINK_PASSWORD_MAX_LENGTH = 128
    const val LINK_DOWNLOADS_CAP = 1000
    const val LINK_LABEL_MAX_LENGTH = 120
    const val LINKS_PER_OWNER_MAX = 200
    const val USER_SHARE_TTL_MAX_SECONDS = 60L * 60L * 24L * 365L // 1 year
    const val USER_SHARE_NOTE_MAX_LENGTH = 240

    // Permission vocabulary: read-only / read-write.
    // `none` is the revocation token, not a separate client state.
    const val PERMISSION_READ = "r"
    const val PERMISSION_READ_WRITE = "rw"
    const val PERMISSION_NONE = "none"

    data class Preset(val label: String, val ttlSeconds: Long)

    // The fallback presets used whenever the server advertises no usable
    // preset list.
    val defaultLinkPresets = listOf(
        Preset("1 hour", 60L * 60L),
        Preset("1 day", 60L * 60L * 24L),
        Preset("7 days", 60L * 60L * 24L * 7L),
        Preset("30 days", 60L * 60L * 24L * 30L),
    )
    /**
     * A TTL of 0 here is the no-expiry choice that buildUserShareRequest sends as null.
     */
    val userSharePresets = listOf(
        Preset("When I remove it", 0L),
        Preset("After 1 day", 60L * 60L * 24L),
        Preset("After 7 days", 60L * 60L * 24L * 7L),
        Preset("After 30 days", 60L * 60L * 24L * 30L),
        Preset("After 1 year", 60L * 60L * 24L * 365L),
    )

    /** Advertised link presets as `(label, ttl)` pairs, in the client's short
     *  wording ("1 hour", not "1 hour (3600s)"). Falls back to the defaults
     *  when the server advertises nothing usable. */
    fun linkPresets(policy: SharingPolicy?): List<Preset> {
        /**
         * Presets with a zero or negative TTL are dropped, so a policy whose presets all have zero
         * TTLs falls back to the defaults. A label such as "7 days (604800s)" becomes "7 days". A
         * label that starts with " (" would strip to blank, so it is kept whole.
         */
        val advertised = (policy?.links?.presets ?: emptyList())
            .filter { it.ttl_seconds > 0 }
            .map { preset ->
                val label = preset.label.substringBefore(" (").trim().ifBlank { preset.label }
                Preset(label, preset.ttl_seconds)
            }
        return if (advertised.isEmpty()) defaultLinkPresets else advertised
    }

    /** Default link TTL, advertised by the server or the client default. */
    fun defaultLinkTtl(policy: SharingPolicy?): Long =
        policy?.links?.default_ttl_seconds ?: LINK_TTL_DEFAULT_SECONDS

    /** Download-cap ceiling, advertised by the server or the client default. */
    fun downloadsCap(policy: SharingPolicy?): Int =
        policy?.links?.max_downloads_cap ?: LINK_DOWNLOADS_CAP

    /** Password minimum length, advertised by the server or the client default. */
    fun passwordMinLength(policy: SharingPolicy?): Int =
        policy?.links?.password_min_length ?: LINK_PASSWORD_MIN_LENGTH

    /**
     * Validate (link) form input → a request, or throw [Refusal] with the
     * user-facing reason. Every cap is checked against [policy] (the server's
     * advertisement) first, falling back to the static defaults above.
     */
    fun buildLinkRequest(
        path: String,
        isFolder: Boolean,
        ttlSeconds: Long,
        maxDownloadsText: String?,
        password: String?,
        label: String?,
        policy: SharingPolicy? = null,
    ): ShareLinkRequest {
        if (path.isBlank()) throw Refusal("not_found", "Pick a file first")
        // Folders get public links only when the policy allows it.
        if (isFolder && policy?.links?.folders_allowed != true) {
            throw Refusal("folder_link", "Folders are shared with people, not with public links")
        }
        val minTtl = policy?.links?.min_ttl_seconds ?: LINK_TTL_MIN_SECONDS
        val maxTtl = policy?.links?.max_ttl_seconds ?: LINK_TTL_MAX_SECONDS
        if (ttlSeconds < minTtl) {
            // Integer division. The 3600s default reads "1 hour", but any minimum under 3600s
            // reads "0 hour".
            throw Refusal("ttl_too_short", "Links live at least ${minTtl / 3600} hour")
        }
        if (ttlSeconds > maxTtl) {
            // 2592000 / 86400 gives "30 days". Partial days are truncated.
            throw Refusal("ttl_too_long", "Links live at most ${maxTtl / 86400} days")
        }

        // Refusals are raised in check order, so a bad download limit is reported before any
        // password problem.
        val maxDownloads = parseMaxDownloads(maxDownloadsText, downloadsCap(policy))

        // An empty password means no password. The password is not trimmed, so spaces count toward
        // both length limits.
        val pass = password?.takeIf { it.isNotEmpty() }
        if (pass != null) {
            val min = passwordMinLength(policy)
            if (pass.length < min) {
                throw Refusal("password_too_short", "Link passwords need at least $min characters")
            }
            // The maximum length always uses the static cap, even when a policy is present.
            if (pass.length > LINK_PASSWORD_MAX_LENGTH) {
                throw Refusal("password_too_long", "Link passwords are at most $LINK_PASSWORD_MAX_LENGTH characters")
            }
        }

        return ShareLinkRequest(
            path = path,
            ttl_seconds = ttlSeconds,
            max_downloads = maxDownloads,
            password = pass,
            label = label?.trim()?.take(LINK_LABEL_MAX_LENGTH)?.takeIf { it.isNotEmpty() },
        )
    }

    /** Parses the max-downloads field: blank or `0` is unlimited (`null`). */
    private fun parseMaxDownloads(text: String?, cap: Int): Int? {
        val raw = text?.trim().orEmpty()
        // Only a literal "0" means unlimited. "00" parses to 0 and is refused as below 1. Text
        // beyond the Int range fails toIntOrNull and gets the whole-number refusal.
        if (raw.isEmpty() || raw == "0") return null
        val value = raw.toIntOrNull()
            ?: throw Refusal("max_downloads_invalid", "Download limit must be a whole number")
        if (value < 1) throw Refusal("max_downloads_invalid", "Download limit must be at least 1")
        if (value > cap) {
            throw Refusal("max_downloads_too_high", "Download limit is at most $cap")
        }
        return value
    }

    /**
     * Validate (share-with-user) form input → a request, or throw [Refusal]
     * with the user-facing reason. Sharing to yourself is refused, as are
     * ACL permissions the server did not advertise. `ttlSeconds` of 0 maps
     * to no expiry (`null`).
     */
    fun buildUserShareRequest(
        path: String,
        username: String,
        permission: String,
        ttlSeconds: Long,
        note: String?,
        ownUsername: String?,
        policy: SharingPolicy? = null,
    ): ShareUserRequest {
        val user = username.trim()
        if (path.isBlank()) throw Refusal("not_found", "Pick a file or folder first")
        if (user.isEmpty()) throw Refusal("missing_username", "Enter the Strata username to share with")
        // The username is trimmed before the case-insensitive self-share check, but ownUsername is
        // compared as given.
        if (ownUsername != null && user.equals(ownUsername, ignoreCase = true)) {
            throw Refusal("self_share", "That is your own account")
        }

        val normalizedPermission = permission.trim().lowercase()
        val canonicalPermission = when (normalizedPermission) {
            "r", "read", "ro" -> PERMISSION_READ
            "rw", "readwrite", "write" -> PERMISSION_READ_WRITE
            PERMISSION_NONE -> PERMISSION_NONE
            else -> throw Refusal("permission_invalid", "Permission must be 'r' or 'rw'")
        }
        val advertised = policy?.user_shares?.permissions
        // "none" skips the advertised check, so a revocation passes whatever the policy lists. A
        // null list accepts both r and rw. An empty list refuses both.
        if (canonicalPermission != PERMISSION_NONE && advertised != null &&
            canonicalPermission !in advertised
        ) {
            throw Refusal("permission_invalid", "Permission must be one of ${advertised.joinToString()}")
        }

        val maxTtl = policy?.user_shares?.max_ttl_seconds ?: USER_SHARE_TTL_MAX_SECONDS
        // Zero is allowed and means no expiry. It becomes null in the request below.
        if (ttlSeconds < 0) throw Refusal("ttl_invalid", "Expiry must be in the future")
        if (ttlSeconds > maxTtl) {
            // The default cap of 31536000s reads "365 days".
            throw Refusal("ttl_too_long", "User shares expire within ${maxTtl / 86400} days")
        }

        return ShareUserRequest(
            path = path,
            username = user,
            permission = canonicalPermission,
            ttl_seconds = ttlSeconds.takeIf { it > 0 },
            note = note?.trim()?.take(USER_SHARE_NOTE_MAX_LENGTH)?.takeIf { it.isNotEmpty() },
        )
    }

    /** Removal is `permission: none` toward the same user. */
    fun revokeUserShareRequest(path: String, username: String): ShareUserRequest =
        ShareUserRequest(path = path, username = username.trim(), permission = PERMISSION_NONE)

    fun linkStateLabel(state: String?): String = when (state) {
        null, "", "active" -> "Active"
        "expired" -> "Expired"
        "exhausted" -> "Limit reached"
        "revoked" -> "Revoked"
        "locked" -> "Locked"
        else -> state.replaceFirstChar { it.uppercase() }
    }

    fun isLive(link: ShareLink): Boolean =
        link.state.isNullOrEmpty() || link.state == "active"

    fun downloadsSummary(link: ShareLink): String {
        val max = link.max_downloads
        return if (max != null && max > 0) {
            // This is clamped, so 7 downloads against a limit of 5 reads "0 of 5 downloads left".
            // A null or zero limit shows only the count.
            val left = (max - link.downloads).coerceAtLeast(0)
            "$left of $max downloads left"
        } else {
            "${link.downloads} downloads"
        }
    }

    /** Presentable permission wording: `rw` can edit, anything else can view. */
    fun permissionLabel(permission: String?): String = when (permission?.lowercase()) {
        // Matching ignores case. Null, "r" and "none" all read "Can view".
        PERMISSION_READ_WRITE, "readwrite", "write" -> "Can edit"
        else -> "Can view"
    }

    /**
     * Scheme + host(+port) of a server base URL, for resolving *relative*
     * link paths returned by the server. Discards any path component.
     */
    fun serverOrigin(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        val schemeEnd = trimmed.indexOf("://")
        // Any non-empty scheme before "://" passes. A failure throws a plain
        // IllegalArgumentException, not a Refusal.
        require(schemeEnd > 0) { "Server URL must start with http:// or https://" }
        val afterScheme = trimmed.substring(schemeEnd + 3)
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        require(authority.isNotBlank()) { "Server URL has no host" }
        return trimmed.substring(0, schemeEnd + 3) + authority
    }

    /** Absolute URL for a link `path` that may be relative. */
    fun publicUrl(baseUrl: String, linkPath: String?): String? {
        val path = linkPath?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The prefix match is case-sensitive. Absolute links skip serverOrigin, so a bad base URL
        // only throws for relative paths.
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val origin = serverOrigin(baseUrl)
        // "s/abc" and "/s/abc" both become origin + "/s/abc".
        return origin + (if (path.startsWith("/")) path else "/$path")
    }

    /** A client-side validation refusal carrying a stable code + the message
     *  to show. */
    class Refusal(val code: String, message: String) : IllegalArgumentException(message)

}
