package com.jalnevia.strata.data

import com.google.gson.annotations.SerializedName

/** Block query response — what the server is missing, fragile, and the minimum copy count. */
data class BlockQueryResponse(
    val missing: List<String>? = null,
    val fragile: List<String>? = null,
    @SerializedName("min_copies") val minCopies: Int? = null,
)
