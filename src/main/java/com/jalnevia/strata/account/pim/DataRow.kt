package com.jalnevia.strata.account.pim

/**
 * A MIME-typed data row. [values] is the raw column-name → value map.
 * The typed accessors below centralise the null/blank handling.
 */
data class DataRow(val mimeType: String, val values: Map<String, Any?>) {

    /** Trimmed string value of [column], or null when absent / empty. */
    fun text(column: String): String? =
        values[column]?.toString()?.trim()?.ifEmpty { null }

    /** Int value of [column] (from any `Number` or a numeric string), or null. */
    fun int(column: String): Int? = when (val v = values[column]) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        else -> null
    }
}
