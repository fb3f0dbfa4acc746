package com.jalnevia.strata.data

import com.google.gson.JsonObject
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit interface for the content-addressed block store, the block-list file commits and the
 * device backup snapshots. Blocks are named by their lowercase sha256 hex.
 */
interface BlocksApi {
    @POST("blocks/query.runic")
    suspend fun query(@Body request: BlockQueryRequest): BlockQueryResponse

    /** One raw block, sent as application/octet-stream. */
    @PUT("blocks/put.runic")
    suspend fun put(@Query("hash") sha256: String, @Body body: RequestBody): BlockPutResponse

    /** Several blocks framed by [BlockFrames], sent as application/x-strata-blocks. */
    @POST("blocks/batch.runic")
    suspend fun batch(@Body body: RequestBody): BlockBatchResponse

    /** Exactly the block's bytes; the caller reads and closes the body. */
    @Streaming
    @GET("blocks/get.runic")
    suspend fun get(@Query("hash") sha256: String): ResponseBody

    @GET("blocks/durability.runic")
    suspend fun durability(): JsonObject

    @GET("files/blockmap.runic")
    suspend fun blockmap(@Query("path") path: String): BlockMapResponse

    @POST("files/commit.runic")
    suspend fun commit(@Body request: JsonObject): CommitResponse

    @POST("files/move.runic")
    suspend fun move(@Body request: JsonObject): JsonObject

    @GET("backup/policy.runic")
    suspend fun backupPolicy(): JsonObject

    @POST("backup/devices/register.runic")
    suspend fun registerDevice(@Body request: JsonObject): JsonObject

    @GET("backup/devices.runic")
    suspend fun devices(): JsonObject

    @POST("backup/snapshots/begin.runic")
    suspend fun beginSnapshot(@Body request: JsonObject): JsonObject

    @POST("backup/snapshots/entries.runic")
    suspend fun addEntries(@Body request: JsonObject): JsonObject

    @POST("backup/snapshots/finish.runic")
    suspend fun finishSnapshot(@Body request: JsonObject): JsonObject

    @GET("backup/snapshots.runic")
    suspend fun snapshots(@Query("device_id") deviceId: String): JsonObject

    @GET("backup/snapshots/entries.runic")
    suspend fun snapshotEntries(
        @Query("snapshot_id") snapshotId: String,
        @Query("set") set: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): JsonObject
}
