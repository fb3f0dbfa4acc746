package com.jalnevia.strata.data

/** One page of the change feed; [cursor] is null when the server sent none. */
data class ChangesPage(val cursor: Long?, val rows: List<ChangeRow>, val more: Boolean)
