/*
 * Pairs listed file items with their load time and an optional error.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.data.FileItem

data class CachedListing(val items: List<FileItem>, val loadedAt: Long, val error: String? = null)
