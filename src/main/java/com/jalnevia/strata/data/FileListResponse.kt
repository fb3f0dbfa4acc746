/*
 * Wraps a list of file entries that defaults to null rather than to an empty list.
 */
package com.jalnevia.strata.data

data class FileListResponse(val files: List<FileItem>? = null)
