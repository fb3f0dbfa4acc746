package com.jalnevia.strata.ui.subject

/**
 * Where the on-device detector stands: the model is arriving, it is ready, or detection is not
 * possible.
 */
sealed class SubjectModelState {
    /** The model is not on the phone yet. [percent] is the download progress, when known. */
    data class Downloading(val percent: Int?) : SubjectModelState()

    /** The model is here and detection can begin. */
    object Ready : SubjectModelState()

    /**
     * Detection is not possible. Distinguished by [reason] because the message shown for each
     * is different.
     */
    data class Unavailable(val reason: Reason) : SubjectModelState()

    /**
     * Each reason gets its own message in SubjectText; TIMED_OUT is shown as still preparing
     * rather than as a failure.
     */
    enum class Reason {
        /** No Play Services. */
        NO_PLAY_SERVICES,

        /** The download was attempted and did not arrive. */
        DOWNLOAD_FAILED,

        /** Play Services took too long to answer. */
        TIMED_OUT,
    }
}
