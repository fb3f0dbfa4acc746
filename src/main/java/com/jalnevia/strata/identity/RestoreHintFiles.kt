package com.jalnevia.strata.identity

import java.io.File

/**
 * File half. Two files are involved.
 *
 * **`nb_restore_hint.json`** in app-private storage (`filesDir`,
 * NOT the no-backup dir). Holds the archive's recorded identity and
 * its destinations.
 *
 * **The applied-marker** in the no-backup dir — records that this
 * recorded hint has already been applied once. Its value is the
 * hint's fingerprint plus its write time, so a hint written anew
 * changes the marker value and the prompt re-arms; re-reading the
 * SAME hint does not re-arm it.
 */
class RestoreHintFiles(private val filesDir: File, private val noBackupDir: File) {
    val hintFile: File get() = File(filesDir, "nb_restore_hint.json")
    /**
     * The marker lives apart from the hint file, so copying filesDir carries the hint but not its
     * applied state.
     */
    private val markerFile: File get() = File(noBackupDir, "nb_restore_hint_applied")

    /** The hint as recorded, or null when absent/unreadable. */
    fun read(): RestoreHintData? = NbFiles.readJson(hintFile)?.let(RestoreHintCodec::fromJson)

    /** Record [hint] so a fresh install of this app can pre-fill sign-in. */
    fun write(hint: RestoreHintData) {
        NbFiles.write(hintFile, RestoreHintCodec.toJson(hint).toString())
    }

    /** The marker this device recorded, or null when it never applied one. */
    fun appliedMarker(): String? =
        markerFile.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }

    /** Record that [hint] has been applied (prefilled or ignored) once. */
    fun markApplied(hint: RestoreHintData) {
        // Must stay byte-equal to RestoreHintRules.marker, since decide compares the two as plain
        // strings.
        NbFiles.write(markerFile, RestoreHintRules.marker(hint))
    }
}
