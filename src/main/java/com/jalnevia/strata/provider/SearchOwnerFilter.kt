package com.jalnevia.strata.provider

// Keeps search results that have no owner or are owned by the signed-in user.
internal class SearchOwnerFilter(private val drive: DriveAccess) : (DriveSearchResult) -> Boolean {
    /**
     * A null owner passes; any other owner must equal the session username.
     */
    override fun invoke(it: DriveSearchResult): Boolean =
        it.owner == null || it.owner == drive.session.username
}
