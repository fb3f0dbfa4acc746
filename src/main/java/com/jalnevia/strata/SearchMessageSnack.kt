/*
 * Shows each search message string as a snack on the activity.
 */
package com.jalnevia.strata

internal class SearchMessageSnack(private val activity: StrataActivity) : (String) -> Unit {
    override fun invoke(it: String) = activity.snack(it, true)
}
