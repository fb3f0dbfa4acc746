/*
 * Holds one list row's display text, optional checkbox state and action.
 */
package com.jalnevia.strata.ui.backup

data class BackupRow(
    val key: String,
    val title: String,
    val subtitle: String,
    val checkable: Boolean = false,
    val checked: Boolean = false,
    val action: String? = null,
)
