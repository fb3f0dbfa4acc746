/*
 * Value holder for four boolean flags; specs with equal flags compare equal.
 */
package com.jalnevia.strata.backup

data class ConstraintSpec(
    val unmetered: Boolean,
    val charging: Boolean,
    val idle: Boolean,
    val batteryNotLow: Boolean,
)
