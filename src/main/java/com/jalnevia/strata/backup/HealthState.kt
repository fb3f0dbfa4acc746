/*
 * Converts the alert state to and from a Gson JsonObject: toJson nests the two maps under
 * "posted_day" and "overdue_level" beside an integer "quota_level", and fromJson reads those same
 * keys back, so both sides must change together.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/** The persisted state: what's already been posted and which alert levels have already been reached. */
data class HealthState(
    val postedDay: Map<String, Long> = emptyMap(),
    val overdueLevel: Map<String, Int> = emptyMap(),
    val quotaLevel: Int = 0,
) {
    fun toJson(): JsonObject {
        val o = JsonObject()
        val pd = JsonObject()
        postedDay.forEach { (k, v) -> pd.addProperty(k, v) }
        o.add("posted_day", pd)
        val ol = JsonObject()
        overdueLevel.forEach { (k, v) -> ol.addProperty(k, v) }
        o.add("overdue_level", ol)
        o.addProperty("quota_level", quotaLevel)
        return o
    }

    companion object {
        fun fromJson(o: JsonObject?): HealthState {
            // A null object, which the store passes on unreadable input, gives the all-default
            // state.
            if (o == null) return HealthState()
            // Missing sections fall back to empty maps or 0, but a non-numeric value throws.
            return HealthState(
                postedDay = o.getAsJsonObject("posted_day")?.entrySet()
                    ?.associate { it.key to it.value.asLong } ?: emptyMap(),
                overdueLevel = o.getAsJsonObject("overdue_level")?.entrySet()
                    ?.associate { it.key to it.value.asInt } ?: emptyMap(),
                quotaLevel = o.get("quota_level")?.asInt ?: 0,
            )
        }
    }
}
