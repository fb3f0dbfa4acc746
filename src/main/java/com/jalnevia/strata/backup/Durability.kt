package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/**
 * Durability summary over the unique-block population: how many blocks and bytes are held
 * on two or more cloud destinations, on exactly one, and by one or more backup nodes.
 */
data class Durability(
    val blocks: Long,
    val bytes: Long,
    val cloudTwoPlus: Long,
    val cloudOne: Long,
    val nodesOnePlus: Long,
    val protectedFraction: Double,
) {
    /** Minimum number of backup locations this population fully covers. */
    val minimumCopies: Int
        get() = when {
            blocks == 0L -> 0
            cloudTwoPlus >= blocks && nodesOnePlus >= blocks -> 3
            cloudTwoPlus >= blocks -> 2
            else -> 1
        }

    companion object {
        fun fromJson(o: JsonObject): Durability {
            val copies = o.getAsJsonObject("copies")
            val cloud = copies?.getAsJsonObject("cloud")
            val nodes = copies?.getAsJsonObject("nodes")
            return Durability(
                blocks = o.get("blocks")?.asLong ?: 0L,
                bytes = o.get("bytes")?.asLong ?: 0L,
                cloudTwoPlus = cloud?.get("2+")?.asLong ?: 0L,
                cloudOne = cloud?.get("1")?.asLong ?: 0L,
                nodesOnePlus = nodes?.get("1+")?.asLong ?: 0L,
                protectedFraction = o.get("protected_fraction")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
            )
        }
    }
}
