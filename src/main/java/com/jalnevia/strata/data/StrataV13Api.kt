package com.jalnevia.strata.data

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Raw endpoints whose bodies stay untyped JsonObject.
 */
interface StrataV13Api {

    /** File change feed, paged by [cursor]. */
    @GET("files/changes.runic")
    suspend fun changes(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int?,
        @Query("v") version: Int?,
        @Query("wait") wait: Int?,
    ): JsonObject

    /** Account events, optionally filtered by [state]. */
    @GET("account/events.runic")
    suspend fun accountEvents(
        @Query("state") state: String?,
        @Query("limit") limit: Int?,
    ): JsonObject

    /**
     * Resolves an account event. The request body and the reply both stay untyped JsonObject, so
     * their fields are not checked on this side.
     */
    @POST("account/events/resolve.runic")
    suspend fun resolveEvent(@Body request: JsonObject): JsonObject

    /** Sync wake-up over the drive and account event cursors. */
    @GET("events/poll.runic")
    suspend fun poll(
        @Query("drive_cursor") driveCursor: String?,
        @Query("event_cursor") eventCursor: String?,
        @Query("wait") wait: Int?,
        @Query("pim_token") pimToken: String? = null,
    ): JsonObject

    /** Backup policy. */
    @GET("backup/policy.runic")
    suspend fun policy(): JsonObject

    /** Streams one path out of a snapshot. */
    @Streaming
    @GET("backup/file.runic")
    suspend fun backupFile(
        @Query("snapshot_id") snapshotId: String?,
        @Query("set") includeSet: String?,
        @Query("path") path: String?,
    ): ResponseBody

    /** Restores a snapshot into a drive folder. */
    @POST("backup/restore/to_drive.runic")
    suspend fun restoreToDrive(@Body request: JsonObject): JsonObject

    /** All jobs. */
    @GET("jobs.runic")
    suspend fun jobs(): JsonObject

    /** One job, selected by [jobId]. */
    @GET("jobs.runic")
    suspend fun job(@Query("job_id") jobId: String?): JsonObject

    /** Cancels a job. */
    @POST("jobs/cancel.runic")
    suspend fun cancelJob(@Body request: JsonObject): JsonObject

    // ---- Photos ----------------------------------------------------------

    /** Photo timeline, paged by [cursor] and optionally bounded by [from]/[to]. */
    @GET("photos/timeline.runic")
    suspend fun timeline(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int?,
        @Query("from") from: String?,
        @Query("to") to: String?,
        // Narrows the feed to one device.
        @Query("device_id") deviceId: String?,
    ): JsonObject

    /** Photo search by the free-text query [q]. */
    @GET("photos/search.runic")
    suspend fun pictureSearch(@Query("q") q: String?): JsonObject

    /** Photo index request. */
    @POST("photos/index.runic")
    suspend fun pictureIndex(@Body body: JsonObject): JsonObject

    /** Requests an edit plan for one photo. */
    @POST("photos/edit_plan.runic")
    suspend fun photoEditPlan(@Body body: JsonObject): JsonObject

    /** One photo item's details. */
    @GET("photos/item.runic")
    suspend fun photoItem(@Query("id") id: String?): JsonObject

    /** Streams one item's thumbnail. */
    @Streaming
    @GET("photos/thumb.runic")
    suspend fun thumb(@Query("id") id: String?): ResponseBody
}
