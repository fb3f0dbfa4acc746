package com.jalnevia.strata.ui.albums

import com.google.gson.JsonObject
import com.jalnevia.strata.data.V13Json

/** Reads the server's picture index and search answers (photos/index.runic, photos/search.runic). */
object PictureSearch {

    /** Index polls made before the screen stops asking, whatever the state. */
    const val MAX_OBSERVATIONS = 120

    /** `{indexed, total, remaining, state}`; missing numbers read as 0, a missing state as "unavailable". */
    fun status(o: JsonObject): IndexStatus = IndexStatus(
        indexed = count(o, "indexed"),
        total = count(o, "total"),
        remaining = count(o, "remaining"),
        state = V13Json.str(o, "state") ?: "unavailable",
    )

    /** Whether to poll the index again after [observations] polls ending in [s]. */
    fun keepIndexing(s: IndexStatus, observations: Int): Boolean =
        !s.done && !s.unavailable && observations < MAX_OBSERVATIONS

    /** `{items, sensitive: [id], captions: {id: text}, status}`. */
    fun answer(o: JsonObject): SearchAnswer = SearchAnswer(
        items = V13Json.array(o, "items")
            ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject?.let(V13Json::timelineItem) }.orEmpty(),
        sensitive = V13Json.array(o, "sensitive")
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }?.toSet().orEmpty(),
        captions = V13Json.obj(o, "captions")?.entrySet()
            ?.mapNotNull { (id, text) -> if (text.isJsonPrimitive) id to text.asString else null }?.toMap().orEmpty(),
        status = status(V13Json.obj(o, "status") ?: JsonObject()),
    )

    private fun count(o: JsonObject, name: String): Int =
        (V13Json.long_(o, name) ?: 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
}
