/*
 * Streams one source item into the supplied output stream, storing the resulting string in sha and
 * any SourceFailure in failure instead of throwing it.
 */
package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.SourceItem
import java.io.OutputStream
import kotlin.jvm.internal.Ref

internal class TarItemStream(
    private val sha: Ref.ObjectRef<String>,
    private val repository: FormatRepository,
    private val item: SourceItem,
    private val failure: Ref.ObjectRef<FormatRepository.SourceFailure>,
    private val run: FormatRepository.Run,
) : (OutputStream) -> Unit {
    override fun `invoke`(out: OutputStream) {
        try {
            // Only the Pair's second element is kept; byte counts reach the run through
            // TarItemProgress as they stream.
            sha.element = repository.stream(item, out, TarItemProgress(run)).second
        } catch (e: FormatRepository.SourceFailure) {
            failure.element = e
        }
    }
}
