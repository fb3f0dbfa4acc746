package com.jalnevia.strata.ui.events

import com.jalnevia.strata.data.PollAnswer

/**
 * How a caller follows the server's PIM change token: the token it sends up, and whether an
 * answer should trigger a pull. [LATEST] is sent when no concrete token is known yet.
 */
object PimPoll {

    const val LATEST = "latest"

    /**
     * The token to send for the next poll.
     *
     * [wantsPim] is false when PIM changes are not wanted, and then nothing is sent. [known] is
     * the last token we received, if any.
     */
    fun tokenToSend(wantsPim: Boolean, known: String?): String? {
        if (!wantsPim) return null
        return known ?: LATEST
    }

    /**
     * What to do with one answer: the token to remember, and whether to pull.
     *
     * A [sent] of null means no token was sent, so nothing changed. Only an answer to a concrete
     * token can call for a pull. The answer's token is adopted; an answer with no token keeps the
     * last concrete one, while [LATEST] is not remembered.
     */
    fun next(sent: String?, answer: PollAnswer): Pair<String?, Boolean> {
        if (sent == null) return null to false
        // An answer to LATEST only sets the baseline, so it never calls for a pull, whatever
        // pimChanged says.
        val changed = sent != LATEST && answer.pimChanged
        // E.g. sent "t1" with no token back keeps "t1"; sent LATEST with none back remembers null,
        // so LATEST is sent again.
        return (answer.pimToken ?: sent.takeIf { it != LATEST }) to changed
    }
}
