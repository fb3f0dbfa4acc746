/*
 * Groups a list of trash items with an integer total and a legacy flag.
 */
package com.jalnevia.strata.data

data class TrashPage(
    val items: List<TrashItem>,
    val total: Int,
    val legacy: Boolean,
)
