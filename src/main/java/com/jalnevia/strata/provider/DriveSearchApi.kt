package com.jalnevia.strata.provider

import retrofit2.http.GET
import retrofit2.http.Query

/** Retrofit interface for searching the drive by name. */
interface DriveSearchApi {
    @GET("search.runic")
    suspend fun search(@Query("q") query: String): DriveSearchResponse
}
