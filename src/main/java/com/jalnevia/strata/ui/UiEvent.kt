package com.jalnevia.strata.ui

import com.jalnevia.strata.data.UpdateDecision
import java.io.File

/** One-shot UI events. */
sealed class UiEvent {
    /**
     * A plain message to the user; isError defaults to false, so a failure shows as an error only
     * when the sender sets it.
     */
    data class Message(
        val text: String,
        val isError: Boolean = false,
    ) : UiEvent()

    /** Text of a vault artifact to show to the user. */
    data class VaultArtifact(
        val text: String,
    ) : UiEvent()

    /** An update is available. */
    data class UpdateAvailable(
        val decision: UpdateDecision,
    ) : UiEvent()

    /**
     * A finished download, with its name and the location where it was stored.
     */
    data class Downloaded(
        val name: String,
        val location: String,
    ) : UiEvent()

    /** The given account has no key yet. */
    data class KeyMissing(
        val username: String,
    ) : UiEvent()

    /** A preview file is ready for the UI to open. */
    data class PreviewReady(
        val name: String,
        val file: File,
        val remotePath: String,
        val owner: String?,
    ) : UiEvent()

    /** A link was created; show/copy the URL. */
    data class LinkCreated(
        val url: String,
        val expiresAt: String?,
        val passwordRequired: Boolean,
    ) : UiEvent()

    /**
     * The session has ended; reason is the text that goes with it.
     */
    data class SessionExpired(
        val reason: String,
    ) : UiEvent()
}
