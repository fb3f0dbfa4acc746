package com.jalnevia.strata.data

/** Block query request — which of these hex hashes the server holds; `copies` optionally asks for copy counts. */
data class BlockQueryRequest(val hashes: List<String>, val copies: Boolean? = null)
