/*
 * Does nothing and returns Unit, leaving the activity's state untouched.
 */
package com.jalnevia.strata

internal fun StrataActivity.noOpUndoOrganize() = Unit
