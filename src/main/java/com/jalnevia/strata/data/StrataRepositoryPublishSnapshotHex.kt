/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package com.jalnevia.strata.data

internal fun formatHexByte(b: Byte): CharSequence = "%02x".format(b)
