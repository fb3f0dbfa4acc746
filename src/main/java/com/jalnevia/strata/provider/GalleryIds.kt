/*
 * Builds and parses gallery document ids for a three-level tree of root, yyyy-MM months and items
 * that carry both month and media id. The builders reject malformed input through require, while
 * parse throws FileNotFoundException for anything it does not recognise. isChild and lineage
 * derive tree relations from parse, and monthRange and inMonth turn a month into UTC time bounds.
 */
package com.jalnevia.strata.provider

import java.io.FileNotFoundException
import java.util.Calendar
import java.util.TimeZone

object GalleryIds {
    private const val PREFIX = "g:"
    private const val MONTH_PREFIX = PREFIX + "m:"
    private const val ITEM_PREFIX = PREFIX + "i:"
    const val ROOT_ID = "strata_gallery"
    const val ROOT_DOCUMENT = PREFIX + "root"

    /**
     * A four-digit year and a month from 01 to 12, so 2024-13 and 2024-1 both fail.
     */
    private val MONTH = Regex("""^\d{4}-(0[1-9]|1[0-2])$""")
    /**
     * This pattern excludes colons, so parse can split an item id at the first colon after the
     * month without ambiguity.
     */
    private val MEDIA_ID = Regex("""^[A-Za-z0-9_-]{1,128}$""")

    sealed class Ref {
        object Root : Ref()
        data class Month(val month: String) : Ref()
        data class Item(val month: String, val id: String) : Ref()
    }

    fun isGallery(documentId: String?): Boolean = documentId?.startsWith(PREFIX) == true

    fun isMonth(month: String): Boolean = MONTH.matches(month)

    fun forMonth(month: String): String {
        require(MONTH.matches(month)) { "not a month: $month" }
        return MONTH_PREFIX + month
    }

    fun forItem(month: String, id: String): String {
        require(MONTH.matches(month) && MEDIA_ID.matches(id)) { "not a gallery item: $month $id" }
        return "$ITEM_PREFIX$month:$id"
    }

    fun parse(documentId: String): Ref {
        if (documentId == ROOT_DOCUMENT) return Ref.Root
        if (documentId.startsWith(MONTH_PREFIX)) {
            val month = documentId.removePrefix(MONTH_PREFIX)
            if (MONTH.matches(month)) return Ref.Month(month)
        }
        if (documentId.startsWith(ITEM_PREFIX)) {
            val rest = documentId.removePrefix(ITEM_PREFIX)
            val month = rest.substringBefore(':')
            // With no colon the id becomes empty, fails MEDIA_ID and falls through to the
            // exception.
            val id = rest.substringAfter(':', missingDelimiterValue = "")
            if (MONTH.matches(month) && MEDIA_ID.matches(id)) return Ref.Item(month, id)
        }
        throw FileNotFoundException("Unknown gallery document $documentId")
    }

    fun parentOf(ref: Ref): String? = when (ref) {
        Ref.Root -> null
        is Ref.Month -> ROOT_DOCUMENT
        is Ref.Item -> forMonth(ref.month)
    }

    fun isChild(parentId: String, documentId: String): Boolean {
        // Ids that fail to parse count as non-children instead of propagating the exception.
        val parent = runCatching { parse(parentId) }.getOrNull() ?: return false
        val child = runCatching { parse(documentId) }.getOrNull() ?: return false
        return when (parent) {
            // Under the root, both month and item documents count as children.
            Ref.Root -> child !is Ref.Root
            is Ref.Month -> child is Ref.Item && child.month == parent.month
            is Ref.Item -> false
        }
    }

    fun lineage(documentId: String): List<String> {
        val ref = parse(documentId)
        return when (ref) {
            Ref.Root -> listOf(ROOT_DOCUMENT)
            is Ref.Month -> listOf(ROOT_DOCUMENT, documentId)
            is Ref.Item -> listOf(ROOT_DOCUMENT, forMonth(ref.month), documentId)
        }
    }

    fun monthRange(month: String): Pair<String, String> {
        require(MONTH.matches(month)) { "not a month: $month" }
        val year = month.substring(0, 4).toInt()
        val value = month.substring(5, 7).toInt()
        // For example, 2024-12 yields 2024-12-01T00:00:00Z to 2025-01-01T00:00:00Z, so the upper
        // bound is the next month's start.
        val nextYear = if (value == 12) year + 1 else year
        val nextMonth = if (value == 12) 1 else value + 1
        fun fmt(y: Int, m: Int) =
            "%04d-%02d-01T00:00:00Z".format(java.util.Locale.ROOT, y, m)
        return fmt(year, value) to fmt(nextYear, nextMonth)
    }

    fun inMonth(month: String, takenAtMs: Long?): Boolean {
        val ms = takenAtMs ?: return false
        val calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = ms
        // Calendar.MONTH is zero-based, hence the +1; for example, 0 ms gives 1970-01.
        val key = "%04d-%02d".format(java.util.Locale.ROOT, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)
        return key == month
    }
}
