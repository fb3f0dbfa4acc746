/*
 * Maps a MIME type to its file extension via MimeTypeMap, giving null when none is known.
 */
package com.jalnevia.strata.provider

import android.webkit.MimeTypeMap

internal object ExtensionFromMime : Function1<String, String?> {
  override fun invoke(it: String): String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
}
