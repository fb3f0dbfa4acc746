/*
 * Gives a notice's text for display, as a function value.
 */
package com.jalnevia.strata

import com.jalnevia.strata.data.ClientNotice

internal object ClientNoticeText : (ClientNotice) -> CharSequence {
    override fun invoke(it: ClientNotice): CharSequence = it.text
}
