/*
 * Declares the Retrofit endpoints for planning, applying, listing, inspecting and undoing organize
 * runs, plus cancelling a job. Every call suspends and trades raw Gson objects, which OrganizeJson
 * turns into typed models.
 */
package com.jalnevia.strata.organize

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface OrganizeApi {
    @POST("organize/plan.runic")
    suspend fun plan(@Body request: JsonObject): JsonObject

    @POST("organize/apply.runic")
    suspend fun apply(@Body request: JsonObject): JsonObject

    @GET("organize/runs.runic")
    suspend fun runs(): JsonObject

    /**
     * The run id is sent as a query parameter, while the POST calls carry their arguments in a
     * JSON body.
     */
    @GET("organize/run.runic")
    suspend fun run(@Query("run_id") runId: String): JsonObject

    @POST("organize/undo.runic")
    suspend fun undo(@Body request: JsonObject): JsonObject

    @POST("jobs/cancel.runic")
    suspend fun cancelJob(@Body request: JsonObject): JsonObject
}
