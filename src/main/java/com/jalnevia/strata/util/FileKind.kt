/*
 * Sorts a file into a kind from its lowercased last extension, with directories reported as FOLDER
 * whatever their name; the extension sets are checked in a fixed order and anything unmatched is
 * OTHER.
 */
package com.jalnevia.strata.util

/** What a file is, judged by its extension. */
enum class FileKind {
    FOLDER, IMAGE, TEXT, MARKDOWN, PDF, ARCHIVE, AUDIO, VIDEO, OTHER;

    /** Things the in-app previewer can show. */
    val previewable: Boolean
        get() = this == IMAGE || this == TEXT || this == MARKDOWN

    companion object {
        private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")
        private val textExtensions = setOf(
            "txt", "log", "csv", "tsv", "json", "xml", "yaml", "yml", "toml", "ini", "cfg",
            "conf", "py", "kt", "java", "js", "ts", "html", "htm", "css", "sh", "bat", "ps1",
            "sql", "runic", "glyph", "rql",
        )
        private val markdownExtensions = setOf("md", "markdown", "mdown")
        /**
         * Packaged builds such as apk and jar are grouped with archives here.
         */
        private val archiveExtensions = setOf("zip", "7z", "rar", "tar", "gz", "tgz", "bz2", "xz", "apk", "jar")
        private val audioExtensions = setOf("mp3", "wav", "flac", "ogg", "m4a", "aac", "opus")
        private val videoExtensions = setOf("mp4", "mkv", "webm", "mov", "avi", "m4v")

        fun of(name: String, isDir: Boolean): FileKind {
            if (isDir) return FOLDER
            // Only the text after the last dot counts, so "backup.tar.gz" gives "gz" and is
            // ARCHIVE, ".bashrc" gives "bashrc" and is OTHER, and a name with no dot gives "" and
            // falls through to OTHER.
            val ext = name.substringAfterLast('.', "").lowercase()
            return when {
                ext in imageExtensions -> IMAGE
                ext in markdownExtensions -> MARKDOWN
                ext in textExtensions -> TEXT
                ext == "pdf" -> PDF
                ext in archiveExtensions -> ARCHIVE
                ext in audioExtensions -> AUDIO
                ext in videoExtensions -> VIDEO
                else -> OTHER
            }
        }
    }
}
