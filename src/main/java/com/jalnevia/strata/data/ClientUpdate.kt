package com.jalnevia.strata.data

/** The update policy sent by the server. */
data class ClientUpdate(
    val latest: String? = null,
    val minSupported: String? = null,  // force-update floor; null or blank = no forced update
    val autoInstall: Boolean = true,
    val rolloutPercent: Int = 100,     // absent reads as full rollout
)
