package com.jalnevia.strata.restore

import java.util.Locale

/**
 * Reads content lines (RFC 5545 §3.1, RFC 6350 §3.3) and decodes their text values (§3.3.11, §3.4).
 */
object ContentLineParser {

    /**
     * Every content line of [text], unfolded: a line starting with a space or tab continues the
     * previous one. CRLF, CR and LF all end a line; blank lines and lines with no `:` are skipped.
     * A repeated parameter's values are joined with commas, as one `TYPE=a,b` would give.
     */
    fun lines(text: String): List<ContentLine> {
        val unfolded = mutableListOf<StringBuilder>()
        for (raw in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && unfolded.isNotEmpty()) unfolded.last().append(raw, 1, raw.length)
            else if (raw.isNotEmpty()) unfolded += StringBuilder(raw)
        }
        return unfolded.mapNotNull { line(it.toString()) }
    }

    private fun line(raw: String): ContentLine? {
        // The value starts at the first colon outside a quoted parameter value (TZID="a:b").
        val head = split(raw, ':').firstOrNull()?.takeIf { it.length < raw.length } ?: return null
        val parts = split(head, ';')
        val name = parts.first().substringAfter('.').trim().uppercase(Locale.ROOT)
        if (name.isEmpty()) return null
        val params = LinkedHashMap<String, String>()
        for (part in parts.drop(1)) {
            val key = part.substringBefore('=').trim().uppercase(Locale.ROOT)
            val value = part.substringAfter('=', "").trim().removeSurrounding("\"")
            params[key] = params[key]?.let { "$it,$value" } ?: value
        }
        return ContentLine(name, params, raw.substring(head.length + 1))
    }

    /** [text] split at each [separator] outside double quotes. */
    private fun split(text: String, separator: Char): List<String> {
        val out = mutableListOf<String>()
        var quoted = false
        var start = 0
        for ((i, ch) in text.withIndex()) {
            if (ch == '"') quoted = !quoted
            else if (ch == separator && !quoted) { out += text.substring(start, i); start = i + 1 }
        }
        out += text.substring(start)
        return out
    }

    /** A text value decoded: `\n` or `\N` is a line break, `\,` `\;` `\\` the character itself. */
    fun unescape(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val ch = value[i]
            if (ch == '\\' && i + 1 < value.length) {
                val next = value[i + 1]
                out.append(if (next == 'n' || next == 'N') '\n' else next)
                i += 2
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    /** A structured value (N, ADR, ORG) split at each unescaped `;`, each component decoded. */
    fun components(value: String): List<String> {
        val out = mutableListOf<String>()
        var start = 0
        var i = 0
        while (i < value.length) {
            when (value[i]) {
                '\\' -> i++
                ';' -> { out += value.substring(start, i); start = i + 1 }
            }
            i++
        }
        out += value.substring(start)
        return out.map(::unescape)
    }
}
