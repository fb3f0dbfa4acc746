package com.jalnevia.strata.ui.photos

import android.content.Context
import com.jalnevia.strata.R
import com.jalnevia.strata.util.Format

/**
 * What keeping photos on the phone came to, as a line to show the user.
 *
 * [NoRoom] carries how many came back and how many bytes did not fit, so a
 * partial restore reads differently from a failed one.
 */
sealed class KeepResult {
    data class Back(val count: Int, val folder: String?) : KeepResult()
    data class NoRoom(val count: Int, val leftBytes: Long) : KeepResult()
    object Failed : KeepResult()
    object SignedOut : KeepResult()

    fun message(context: Context): String = when (this) {
        is Back -> when {
            // One item whose folder is unknown falls through to the plural message with count 1.
            count == 1 && folder != null -> context.getString(R.string.fr_back_one, folder)
            else -> context.resources.getQuantityString(R.plurals.fr_back_many, count, count)
        }
        is NoRoom -> context.getString(R.string.fr_no_room, Format.size(leftBytes))
        SignedOut -> context.getString(R.string.fr_signed_out)
        Failed -> context.getString(R.string.fr_failed)
    }
}
