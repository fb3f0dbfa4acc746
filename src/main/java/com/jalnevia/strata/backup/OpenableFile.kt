/*
 * A content URI with its MIME type and display label.
 */
package com.jalnevia.strata.backup

import android.net.Uri

data class OpenableFile(
    val uri: Uri,
    val mime: String,
    val label: String
)
