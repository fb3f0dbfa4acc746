package com.jalnevia.strata.backup.formats

import java.io.IOException

/**
 * An archive failed to open as a zip/tar.gz container.
 */
class ArchiveBrokenException(message: String) : IOException(message)
