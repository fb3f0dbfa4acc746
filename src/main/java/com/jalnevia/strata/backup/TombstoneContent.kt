/*
 * A content supplier for tombstones; calling it always throws IllegalStateException.
 */
package com.jalnevia.strata.backup

import java.io.InputStream

internal object TombstoneContent : () -> InputStream {
    override fun invoke(): InputStream = error("a tombstone has no content")
}
