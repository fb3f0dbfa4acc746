/*
 * Holds the sets and trigger for starting a snapshot. addTo writes only the non-default run
 * options into a JSON request body.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject

data class BeginRequest(
    val sets: List<String>,
    val trigger: String,
    val options: RunOptions = RunOptions.V11,
) {
    /** The v1.1 fields merged into the request body. */
    fun addTo(body: JsonObject) {
        if (options.isDelta) {
            body.addProperty("mode", "delta")
            val carried = options.carryForward
            // A null carryForward is sent as the string "all". A list becomes a JSON array, so an
            // empty list gives an empty array.
            if (carried == null) {
                body.addProperty("carry_forward", "all")
            } else {
                body.add("carry_forward", JsonArray().apply { carried.forEach { add(it) } })
            }
        }
        if (options.scope != "full") body.addProperty("scope", options.scope)
        if (options.resume) body.addProperty("resume", true)
    }
}
