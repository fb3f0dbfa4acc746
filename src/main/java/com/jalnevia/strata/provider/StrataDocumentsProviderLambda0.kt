package com.jalnevia.strata.provider

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException

/** Passes the close event, with the captured state, on to the provider's close handler. */
class StrataDocumentsProviderLambda0(
    val flag: Boolean,
    val other: Boolean,
    val file: File,
    val first: Long,
    val second: Long,
    val files: DriveFiles,
    val provider: StrataDocumentsProvider,
    val access: DriveAccess,
    val path: String,
    val base: WriteBase
) : ParcelFileDescriptor.OnCloseListener {
  /**
   * The close error, null when the descriptor closed cleanly, is forwarded unchanged with every
   * captured value in constructor order.
   */
  override fun onClose(e: IOException?) = onCloseLambda(flag, other, file, first, second, files, provider, access, path, base, e)
}
