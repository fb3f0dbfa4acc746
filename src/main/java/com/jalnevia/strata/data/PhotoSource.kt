/*
 * Records one place an item was found: device, snapshot, set and path.
 */
package com.jalnevia.strata.data

data class PhotoSource(val deviceId: String, val snapshotId: String, val set: String, val path: String)
