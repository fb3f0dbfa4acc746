package com.jalnevia.strata.platform

import android.view.KeyEvent

/**
 * Reads keyboard chords as desktop users expect them: Ctrl+U, Ctrl+N, Ctrl+F, plain F5,
 * plain Delete.
 *
 * Only the first press of a key counts; repeats are ignored. Alt chords, and any keyCode this
 * table does not recognise, read as no action.
 */
object DriveKeys {

    fun actionFor(event: KeyEvent): DriveKeyAction? {
        // Key-up and auto-repeat are dropped, so holding F5 refreshes once.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return null
        return actionFor(
            keyCode = event.keyCode,
            ctrl = event.isCtrlPressed,
            alt = event.isAltPressed,
            shift = event.isShiftPressed,
        )
    }

    fun actionFor(keyCode: Int, ctrl: Boolean, alt: Boolean, shift: Boolean): DriveKeyAction? {
        // Alt vetoes every chord, so Alt+Ctrl+U or Alt+Delete do nothing.
        if (alt) return null
        return when {
            // Shift must be up as well: Ctrl+Shift+U, N or F map to nothing.
            ctrl && !shift && keyCode == KeyEvent.KEYCODE_U -> DriveKeyAction.UPLOAD
            ctrl && !shift && keyCode == KeyEvent.KEYCODE_N -> DriveKeyAction.NEW_FOLDER
            ctrl && !shift && keyCode == KeyEvent.KEYCODE_F -> DriveKeyAction.SEARCH
            !ctrl && !shift && keyCode == KeyEvent.KEYCODE_F5 -> DriveKeyAction.REFRESH
            // FORWARD_DEL is the Delete key; Backspace is KEYCODE_DEL and stays unmapped.
            !ctrl && !shift && keyCode == KeyEvent.KEYCODE_FORWARD_DEL -> DriveKeyAction.DELETE
            else -> null
        }
    }
}
