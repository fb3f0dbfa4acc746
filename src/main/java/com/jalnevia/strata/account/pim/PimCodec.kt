package com.jalnevia.strata.account.pim

/**
 * The per-type codec.
 */
interface PimCodec<T : Any> {
    /** The wire content type of a resource. */
    val contentType: String

    /** The file extension of a resource. */
    val extension: String

    /**
     * Decodes the server's body of a resource.
     */
    fun decode(body: String): T?

    /**
     * Encodes a resource to its wire body.
     */
    fun encode(item: T): String

    /**
     * The item's uid; blank when it has none.
     */
    fun uid(item: T): String

    fun withUid(item: T, uid: String): T

    /**
     * A copy of [local] under the new uid [newUid].
     */
    fun conflictCopy(local: T, newUid: String): T

    /**
     * The three-way merge of one record.
     */
    fun merge(base: T?, local: T, server: T): MergeOutcome<T>
}
