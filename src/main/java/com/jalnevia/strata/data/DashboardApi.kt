package com.jalnevia.strata.data

import com.google.gson.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The Backup dashboard, trash and file-version endpoints.
 */
interface DashboardApi {

    /** Storage usage. */
    @GET("storage/usage.runic")
    suspend fun usage(): JsonObject

    /** List the trash. */
    @GET("trash.runic")
    suspend fun trash(
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
    ): JsonObject

    /** Forget a backup device. */
    @POST("backup/devices/forget.runic")
    suspend fun forgetDevice(@Body request: JsonObject): JsonObject

    /** Backup summary. */
    @GET("backup/summary.runic")
    suspend fun summary(): JsonObject

    /** Backup devices. */
    @GET("backup/devices.runic")
    suspend fun devices(): JsonObject

    /** List the versions of the file at [path]. */
    @GET("files/versions.runic")
    suspend fun versions(@Query("path") path: String): JsonObject

    /** Empty the trash. */
    @POST("trash/empty.runic")
    suspend fun trashEmpty(@Body request: JsonObject): JsonObject

    /** Page through a snapshot's entries. */
    @GET("backup/snapshots/entries.runic")
    suspend fun entries(
        @Query("snapshot_id") snapshotId: String,
        @Query("set") set: String,
        @Query("prefix") prefix: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): JsonObject

    /** Pin a snapshot. */
    @POST("backup/snapshots/pin.runic")
    suspend fun pin(@Body request: JsonObject): JsonObject

    /** One level of a snapshot's tree, paged by [cursor]. */
    @GET("backup/snapshots/tree.runic")
    suspend fun tree(
        @Query("snapshot_id") snapshotId: String,
        @Query("set") set: String,
        @Query("prefix") prefix: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int?,
    ): JsonObject

    /** Rename a backup device. */
    @POST("backup/devices/rename.runic")
    suspend fun renameDevice(@Body request: JsonObject): JsonObject

    /** Restore a file version. */
    @POST("files/versions/restore.runic")
    suspend fun versionRestore(@Body request: JsonObject): JsonObject

    /** Remove a file version. */
    @POST("files/versions/delete.runic")
    suspend fun versionDelete(@Body request: JsonObject): JsonObject

    /** Restore items from the trash. */
    @POST("trash/restore.runic")
    suspend fun trashRestore(@Body request: JsonObject): JsonObject

    /** Permanently remove trashed items. */
    @POST("trash/purge.runic")
    suspend fun trashPurge(@Body request: JsonObject): JsonObject

    /** A device's backup retention settings. */
    @GET("backup/retention.runic")
    suspend fun retention(@Query("device_id") deviceId: String): JsonObject

    /** Update backup retention. */
    @POST("backup/retention.runic")
    suspend fun setRetention(@Body request: JsonObject): JsonObject
}
