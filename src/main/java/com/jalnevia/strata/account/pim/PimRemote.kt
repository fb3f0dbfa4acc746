package com.jalnevia.strata.account.pim

import java.io.IOException

/**
 * The server calls PIM sync needs.
 */
public interface PimRemote {

    /** The caller's collections. */
    @Throws(IOException::class)
    public fun collections(): List<PimCollection>

    /**
     * The changes in a collection since a sync token.
     *
     * @param collectionId the collection id.
     */
    @Throws(IOException::class)
    public fun changes(collectionId: String, since: String?, limit: Int = 500): PimChanges

    /** Several resources by name. */
    @Throws(IOException::class)
    public fun fetch(collectionId: String, names: List<String>): PimFetch

    /** One resource by name. */
    @Throws(IOException::class)
    public fun get(collectionId: String, name: String): PimResource?

    /**
     * Writes a resource conditionally: pass [ifMatch] for an edit or [ifNoneMatch] for a create.
     *
     * @param collectionId the owning collection.
     * @param name the resource name.
     * @param body the resource body.
     * @param contentType the media type, sent as `Content-Type`.
     * @param ifMatch the replaced resource's etag, or null.
     * @param ifNoneMatch whether to create only if absent.
     * @return the confirmed result.
     */
    @Throws(IOException::class)
    public fun put(
        collectionId: String,
        name: String,
        body: String,
        contentType: String,
        ifMatch: String?,
        ifNoneMatch: Boolean,
    ): PimPutResult

    /**
     * Deletes a resource.
     *
     * @param ifMatch the etag the caller believes current.
     * @return the new sync token, if the server reported one.
     */
    @Throws(IOException::class)
    public fun delete(collectionId: String, name: String, ifMatch: String?): String?

    /** Creates a collection of the given [kind]. */
    @Throws(IOException::class)
    public fun createCollection(kind: String, displayName: String, color: String? = null): PimCollection
}
