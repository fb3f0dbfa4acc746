package com.jalnevia.strata.backup.formats

import java.io.OutputStream

/**
 * Closes the partial archive's stream and deletes the partial file. A failing
 * close is ignored; the outcome of the delete is returned without throwing.
 */
internal fun closeAndDelete(raw: OutputStream, repository: FormatRepository, partial: String): Result<Boolean> {
    // Close runs before delete, and a failing close does not stop the delete.
    runCatching { raw.close() }
    return runCatching { repository.storage.delete(partial) }
}
