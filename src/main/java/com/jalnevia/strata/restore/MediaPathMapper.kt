package com.jalnevia.strata.restore

import android.os.Build
import com.jalnevia.strata.backup.BackupEntry

/**
 * Maps an archived file entry to the collection and relative path its bytes are restored
 * into. The recorded path is kept when it starts at a known root for the collection;
 * otherwise it is placed under `<collection root>/Restored/`.
 */
object MediaPathMapper {

    private const val DOWNLOAD_ROOT = "Download"

    /** Fallback folder for media whose recorded path has no known root. */
    const val RESTORED = "Restored"

    private val IMAGE_ROOTS = listOf("DCIM", "Pictures")
    private val VIDEO_ROOTS = listOf("DCIM", "Movies", "Pictures")
    private val AUDIO_ROOTS = listOf(
        "Alarms", "Audiobooks", "Music", "Notifications", "Podcasts", "Ringtones",
        "Recordings",
    )

    /**
     * [relativePath] is the file's directory relative to the external storage root
     * (MediaStore `relative_path` shape, e.g. "DCIM/Camera/"). Empty, "." and ".."
     * components are dropped.
     *
     * @param appLabel resolves an owner package name to a human label for `Android/media`
     *   paths; returns null when the package is unknown.
     */
    fun map(
        relativePath: String,
        displayName: String,
        mime: String?,
        collectionHint: String?,
        dateTakenMs: Long?,
        sdkInt: Int,
        appLabel: (String) -> String?,
    ): MediaTarget {
        val kind = kindOf(mime, collectionHint)
        // Dropping "." and ".." keeps the result under the chosen root, so "../DCIM/Camera" yields
        // [DCIM, Camera].
        val components = relativePath
            .split('/')
            .filter { it.isNotEmpty() && it != "." && it != ".." }

        // Default root folder of the collection.
        val defaultRoot = when (kind) {
            MediaCollection.VIDEO -> "Movies"
            MediaCollection.AUDIO -> "Music"
            else -> "Pictures"
        }

        // Branch order matters: a Download prefix wins for every kind, and Android/media is tested
        // before the known roots.
        val target = when {
            // Downloads keep their path under the canonical Download root.
            components.firstOrNull().equals(DOWNLOAD_ROOT, ignoreCase = true) ->
                MediaCollection.DOWNLOADS to
                    path(listOf(DOWNLOAD_ROOT) + components.drop(1))

            // Android/media/<pkg>/... goes under the collection root, in a folder named
            // after the app (the package name when no label is known).
            components.size >= 3 &&
                components[0].equals("Android", true) &&
                components[1].equals("media", true) ->
                kind to path(
                    listOf(
                        if (kind == MediaCollection.IMAGES || kind == MediaCollection.VIDEO) "Pictures" else defaultRoot,
                        appLabel(components[2])?.ifBlank { null }?.let { clean(it) } ?: components[2],
                    ) + components.drop(3),
                )

            else -> {
                val root = components.firstOrNull()
                // Matching ignores case but keeps the canonical spelling, so "dcim/Camera" becomes
                // "DCIM/Camera/".
                val known = root?.let { first -> rootsFor(kind, sdkInt).firstOrNull { it.equals(first, ignoreCase = true) } }
                when {
                    known != null -> kind to path(listOf(known) + components.drop(1))
                    // This is reached only with no components, so an empty path yields just the
                    // default root, e.g. "Pictures/".
                    components.isEmpty() -> kind to path(listOf(defaultRoot))
                    else -> kind to path(
                        listOf(defaultRoot, RESTORED) + components,
                    )
                }
            }
        }
        return MediaTarget(target.first, target.second, displayName, dateTakenMs)
    }

    /**
     * Builds the target for a file entry: the recorded `relative_path` when present, else the
     * entry's own directory; a numeric `date_taken` attribute when present, else the positive
     * `mtime` converted to milliseconds.
     */
    fun forEntry(
        entry: BackupEntry,
        sdkInt: Int,
        appLabel: (String) -> String?,
    ): MediaTarget {
        // An entry path with no '/' gives "", which maps to the default root.
        val relative = entry.attr("relative_path")?.takeIf { it.isNotBlank() }
            ?: entry.path.substringBeforeLast('/', "")
        // A non-numeric date_taken is ignored and the mtime fallback is used.
        val exifDateTaken = entry.attrs?.get("date_taken")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asLong
        // Seconds become milliseconds: an mtime of 1.5 gives 1500, and zero or negative gives
        // null.
        val fallbackDate = (entry.mtime.takeIf { it > 0 }?.times(1000.0))?.toLong()
        return map(
            relativePath = relative,
            displayName = entry.path.substringAfterLast('/'),
            mime = entry.mime,
            collectionHint = entry.attr("collection"),
            dateTakenMs = exifDateTaken ?: fallbackDate,
            sdkInt = sdkInt,
            appLabel = appLabel,
        )
    }

    /** Picks the collection from the hint or the MIME type, defaulting to images. */
    fun kindOf(mime: String?, collectionHint: String?): MediaCollection = when {
        // The video line is tested first, so a video MIME type wins over an "audio" hint. Other
        // hints fall through to the MIME type, and DOWNLOADS is never returned.
        collectionHint == "video" || mime?.startsWith("video/") == true -> MediaCollection.VIDEO
        collectionHint == "audio" || mime?.startsWith("audio/") == true -> MediaCollection.AUDIO
        else -> MediaCollection.IMAGES
    }

    /**
     * Top-level folders a recorded path may keep as its root for a collection. Recordings
     * exists from API 31, Audiobooks from API 29.
     */
    private fun rootsFor(kind: MediaCollection, sdkInt: Int): List<String> =
        when (kind) {
            MediaCollection.IMAGES -> IMAGE_ROOTS
            MediaCollection.VIDEO -> VIDEO_ROOTS
            // Below those API levels the root is unknown, so "Recordings/a" maps to
            // "Music/Restored/Recordings/a/".
            MediaCollection.AUDIO -> AUDIO_ROOTS.filter {
                when (it) {
                    "Recordings" -> sdkInt >= Build.VERSION_CODES.S
                    "Audiobooks" -> sdkInt >= Build.VERSION_CODES.Q
                    else -> true
                }
            }
            MediaCollection.DOWNLOADS -> listOf(DOWNLOAD_ROOT)
        }

    /** Keeps a package label to a single, non-nested path component. */
    private fun clean(label: String): String =
        label.replace('/', '_').replace('\\', '_').trim().ifEmpty { "_" }

    /** MediaStore directory shape: components joined by '/' with one trailing '/'. */
    private fun path(components: List<String>): String =
        (components.toTypedArray().joinToString("/")) + "/"
}
