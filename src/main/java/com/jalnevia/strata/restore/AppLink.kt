package com.jalnevia.strata.restore

/**
 * One app to open in a store after a restore: the package, the source's own
 * label + installer, and the links derived from them.
 */
data class AppLink(
    val packageName: String,
    val label: String,
    val installer: String?,
    /** The store install page (`market://` / `samsungapps://` / `amzn://`),
     *  picked by the recorded installer, Play as the fallback. */
    val storeUri: String,
    /** The store package that owns [storeUri]; null for the fallback link. */
    val storePackage: String?,
    /** The web link for the same app. */
    val webUri: String,
)
