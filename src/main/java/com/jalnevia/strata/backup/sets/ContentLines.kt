package com.jalnevia.strata.backup.sets

/**
 * Text helpers for content-line formats: escaping of text values (commas, semicolons, backslashes and
 * newlines) and folding of content lines at 75 octets before the CRLF.
 */
internal object ContentLines {
    /** Escapes a vCard text string (RFC 5545 §3.8.1.5 / RFC 6350 §3.4). */
    fun escape(text: String): String {
        val sb = StringBuilder(text.length + 8)
        // CRLF and lone CR are first turned into LF, so each line break becomes exactly one "\n"
        // escape. For example, "a\r\nb" becomes "a\\nb".
        for (ch in text.replace("\r\n", "\n").replace('\r', '\n')) when (ch) {
            '\\' -> sb.append("\\\\")
            ';' -> sb.append("\\;")
            ',' -> sb.append("\\,")
            '\n' -> sb.append("\\n")
            else -> sb.append(ch)
        }
        return sb.toString()
    }

    /**
     * Folding at 75 octets (RFC 5545 §3.1): continuation lines begin with a single space. Works on whole UTF-8
     * characters to not split a multibyte sequence in the middle.
     */
    fun fold(line: String, out: StringBuilder) {
        var limit = 75
        var used = 0
        var i = 0
        while (i < line.length) {
            val cp = line.codePointAt(i)
            // The length of this code point in UTF-8.
            val bytes = when { cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4 }
            // The first line may hold 75 octets. Continuation lines hold 74, because the leading
            // space counts toward the limit.
            if (used + bytes > limit) { out.append("\r\n "); used = 0; limit = 74 }
            out.appendCodePoint(cp); used += bytes; i += Character.charCount(cp)
        }
        out.append("\r\n")
    }
}
