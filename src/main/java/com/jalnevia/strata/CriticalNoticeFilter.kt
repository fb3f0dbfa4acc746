package com.jalnevia.strata

import com.jalnevia.strata.data.ClientNotice

/** Keeps non-critical notices, and critical ones too when notifications can't be posted. */
internal class CriticalNoticeFilter(private val canNotify: Boolean) : (ClientNotice) -> Boolean {
    /**
     * When canNotify is false, every notice passes, critical or not.
     */
    override fun invoke(it: ClientNotice): Boolean = !it.isCritical || !canNotify
}
