package com.jalnevia.strata.ui.backup

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.StringRes
import com.jalnevia.strata.util.Format

/**
 * A resolved-later message: a string resource plus typed arguments.
 *
 * The screen holds this, and a [Context] resolves it, turning each typed argument into
 * display text first.
 */
data class UiText(
    @StringRes val res: Int,
    val args: List<Any> = emptyList(),
) {
    /**
     * Arguments are formatted only here, so relative times, dates and sizes follow this context's
     * locale and the clock at the moment of resolving.
     */
    fun resolve(context: Context): String =
        if (args.isEmpty()) {
            // With no arguments the text is returned as written, so a literal '%' is not read as a
            // format specifier.
            context.getString(res)
        } else {
            context.getString(res, *args.map { format(context, it) }.toTypedArray())
        }

    companion object {
        /**
         * Types not listed pass through unchanged, for the string's own format specifiers to
         * render.
         */
        fun format(
            context: Context,
            arg: Any,
        ): Any =
            when (arg) {
                // Relative to the moment of resolving, at minute resolution
                is RelTime ->
                    DateUtils
                        .getRelativeTimeSpanString(arg.ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                        .toString()

                is DateTime -> {
                    DateUtils.formatDateTime(
                        context,
                        arg.ms,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or
                            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL,
                    )
                }

                is Bytes -> { Format.size(arg.value) }
                else -> { arg }
            }
    }
}
