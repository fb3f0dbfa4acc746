/*
 * Streams one source item into the supplied output stream, storing the returned Long and String
 * pair in result and any SourceFailure in failure instead of throwing it.
 */
package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.SourceItem
import java.io.OutputStream
import kotlin.jvm.internal.Ref

internal class ZipItemStream(
    private val result: Ref.ObjectRef<Pair<Long, String>>,
    private val repository: FormatRepository,
    private val item: SourceItem,
    private val failure: Ref.ObjectRef<FormatRepository.SourceFailure>,
    private val run: FormatRepository.Run,
) : (OutputStream) -> Unit {
    override fun `invoke`(out: OutputStream) {
        try {
            // Unlike TarItemStream, both pair elements are kept; ZipItemProgress credits bytes to
            // the run as they stream.
            result.element = repository.stream(item, out, ZipItemProgress(run))
        } catch (e: FormatRepository.SourceFailure) {
            failure.element = e
        }
    }
}
