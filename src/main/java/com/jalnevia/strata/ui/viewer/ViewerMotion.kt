package com.jalnevia.strata.ui.viewer

import android.view.View
import android.view.animation.PathInterpolator

/**
 * Motion helpers for the viewer: it eases in (slight zoom + fade, 220ms) and fades back out on
 * close (170ms). Implemented with cancellable [android.view.ViewPropertyAnimator]s.
 */
object ViewerMotion {
    const val ENTER_MS = 220L
    const val EXIT_MS = 170L

    // cubic-bezier(0.4, 0, 0.2, 1) for the opening ease.
    val EASE: PathInterpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    // Ease-in for the close: accelerate away.
    private val LEAVE: PathInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)

    /** Eases [view] in from a slightly scaled-down, transparent state. */
    fun enter(view: View) {
        // The start state is set before animating, so every enter begins transparent at 96%.
        view.alpha = 0f
        view.scaleX = 0.96f; view.scaleY = 0.96f
        view.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(ENTER_MS).setInterpolator(EASE).start()
    }

    /**
     * Fades [view] out: drifting down while fading if [down], otherwise shrinking slightly.
     * Invokes [done] when finished.
     */
    fun exit(view: View, down: Boolean, done: () -> Unit) {
        // Cancelling first makes a still-running enter stop, so the exit starts from the current
        // alpha and scale.
        view.animate().cancel()
        // The end action runs only if the animation finishes, so a later cancel means done is
        // never called.
        val animator = view.animate().alpha(0f).setDuration(EXIT_MS).setInterpolator(LEAVE)
            .withEndAction { done() }
        if (down) {
            // The drift is 20% of the current height, so a view not yet laid out doesn't move.
            animator.translationY(view.height * 0.2f)
        } else {
            animator.scaleX(0.96f).scaleY(0.96f)
        }
        animator.start()
    }
}
