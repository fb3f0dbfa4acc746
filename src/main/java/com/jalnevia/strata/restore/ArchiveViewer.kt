/*
 * Turns JSON archive strings with a top-level "items" array into view models: SMS rows grouped
 * into message threads, call rows mapped to typed call entries, and one thread rendered as plain
 * text. Both parsers read rows through items. That function yields an empty list for unparseable
 * JSON, a non-object root or a missing array. Fields are read with lenient text/long helpers that
 * give null when a value is absent or mistyped. A missing date becomes 0, so that row sorts as the
 * oldest.
 */
package com.jalnevia.strata.restore

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Parses SMS/call JSON archives into view models for the viewer. All field access
 * goes through the small JsonObject helpers in [Archives].
 */
object ArchiveViewer {

    /** Group the flat SMS array into conversations, each oldest→newest, newest thread first. */
    fun threads(smsJson: String): List<MessageThread> {
        // Maps each thread key to its messages in arrival order. The final sort replaces this
        // order.
        val byThread = LinkedHashMap<String, MutableList<ArchivedMessage>>()
        // Display address per thread key. Only the first non-blank address seen for a key is kept.
        val address = HashMap<String, String>()
        for (o in items(smsJson)) {
            val addr = o.text("address").orEmpty()
            // A blank or "0" thread_id counts as absent, so that message falls back to grouping by
            // address.
            val tid = o.get("thread_id")?.takeIf { it.isJsonPrimitive }?.asString
                ?.takeIf { it.isNotBlank() && it != "0" }
            val key = tid ?: "addr:$addr"
            // A missing type defaults to 1, which outgoing treats as received.
            val msg = ArchivedMessage(
                address = addr,
                dateMs = o.long("date") ?: 0L,
                body = o.text("body").orEmpty(),
                outgoing = outgoing(o.long("type")?.toInt() ?: 1),
                subject = o.text("subject"),
            )
            byThread.getOrPut(key) { mutableListOf() }.add(msg)
            if (addr.isNotBlank()) address.putIfAbsent(key, addr)
        }
        return byThread
            .map { (k, msgs) -> MessageThread(k, address[k].orEmpty(), msgs.sortedBy { it.dateMs }) }
            .sortedByDescending { it.lastMs }
    }

    /** The call archive as rows, newest first. */
    fun calls(callsJson: String): List<CallRow> =
        items(callsJson).map { o ->
            CallRow(
                number = o.text("number").orEmpty(),
                name = o.text("name")?.takeIf { it.isNotBlank() },
                dateMs = o.long("date") ?: 0L,
                durationS = o.long("duration_s") ?: 0L,
                kind = when (o.long("type")?.toInt()) {
                    // A missing type or any code outside 1..6 becomes OTHER.
                    1 -> CallKind.INCOMING
                    2 -> CallKind.OUTGOING
                    3 -> CallKind.MISSED
                    4 -> CallKind.VOICEMAIL
                    5 -> CallKind.REJECTED
                    6 -> CallKind.BLOCKED
                    else -> CallKind.OTHER
                },
            )
        }.sortedByDescending { it.dateMs }

    /** Plain-text transcript of one thread. */
    fun threadText(thread: MessageThread, format: (Long) -> String): String = buildString {
        append(thread.address).append('\n')
        for (m in thread.messages) {
            // Each line reads "[time] > body" when sent and "[time] < body" when received.
            // Newlines inside a body are written as they are.
            append('[').append(format(m.dateMs)).append("] ")
                .append(if (m.outgoing) "> " else "< ")
                .append(m.body).append('\n')
        }
    }

    private fun items(json: String): List<JsonObject> {
        // runCatching turns any parse failure into an empty result instead of an exception.
        val root = runCatching { JsonParser.parseString(json) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyList()
        val arr = root.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        // Array entries that are not objects are dropped without notice.
        return arr.filter { it.isJsonObject }.map { it.asJsonObject }
    }

    /** content.types: 2 sent, 4-6 outbox/failed/queued → sent side; 1/3 inbox/draft → received. */
    private fun outgoing(type: Int): Boolean = type in 2..6
}
