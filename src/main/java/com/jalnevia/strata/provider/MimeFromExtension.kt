/*
 * Maps a file extension to its MIME type via MimeTypeMap, giving null when none is known.
 */
package com.jalnevia.strata.provider

import android.webkit.MimeTypeMap

internal object MimeFromExtension : Function1<String, String?> {
  override fun invoke(it: String): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
}
