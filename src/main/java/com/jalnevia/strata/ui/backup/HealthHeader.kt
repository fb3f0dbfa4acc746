package com.jalnevia.strata.ui.backup

/**
 * The single status header Backup shows. [detail] is optional. Pure data; a
 * `@Composable` maps it to the header.
 */
data class HealthHeader(
    val health: String,
    val title: UiText,
    val detail: UiText?,
    val tone: Tone,
)
