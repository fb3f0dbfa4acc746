package com.jalnevia.strata.data

/** The user-facing surfaces enabled by [ClientConfig.features];
 *  free-up-space and WhatsApp are only enabled together with backup. */
data class ClientSurfaces(
    val backup: Boolean,
    val freeUpSpace: Boolean,
    val whatsapp: Boolean,
)
