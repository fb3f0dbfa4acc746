package com.jalnevia.strata.account.pim

import com.jalnevia.strata.backup.sets.ContentLines
import com.jalnevia.strata.restore.ContentLine
import com.jalnevia.strata.restore.ContentLineParser

/**
 * Helpers for working with raw vCard content lines (one content line, exactly as it appears).
 */
internal object RawLines {

    /** Unfold a vCard into logical lines (RFC 6350 §3.2): a line beginning with WSP continues
     *  the previous one. Bare CR and LF line endings are accepted as well as CRLF. */
    fun unfold(text: String): List<String> {
        val out = mutableListOf<String>()
        // CRLF is replaced first so it counts as one break; any bare CR left over is then treated
        // as LF.
        for (line in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && out.isNotEmpty()) {
                // Only the one leading space or tab is the fold marker and is removed. A WSP line
                // with nothing before it is kept as its own line.
                out[out.lastIndex] += line.substring(1)
            } else if (line.isNotEmpty()) {
                // Empty lines are skipped, so blank separators never produce entries.
                out += line
            }
        }
        return out
    }

    /** Uppercased base property name of a raw content line (strips the group). */
    fun name(raw: String): String {
        val head = raw.substringBefore(':')
        val nameAndParams = head.substringBefore(';')
        // "item1.TEL;TYPE=cell:1" gives "TEL". A name without a dot is kept whole, because
        // substringAfter returns the input when the delimiter is missing.
        return nameAndParams.substringAfter('.').uppercase()
    }

    /** The first parsed content line from a raw string, or null if there is none. */
    fun parse(raw: String): ContentLine? = ContentLineParser.lines(raw).firstOrNull()

    /** Fold content-line strings into folded text. */
    fun fold(lines: List<String>): String = buildString {
        for (l in lines) ContentLines.fold(l, this)
    }

    /** Flatten a user field to one line: CRs are dropped, LFs become spaces, and the result is trimmed. */
    fun plain(value: String): String =
        value.replace("\r", "").replace("\n", " ").trim()
}
