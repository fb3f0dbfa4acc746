package com.jalnevia.strata.ui.backup

/** A size in bytes, formatted only when a [UiText] is resolved. */
data class Bytes(val value: Long)
