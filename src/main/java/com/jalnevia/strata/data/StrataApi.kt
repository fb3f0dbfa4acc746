/*
 * Declares Strata's HTTP routes for Retrofit as suspend functions, each tying one relative .runic
 * path and HTTP method to typed request and response models. Reads use GET with query parameters
 * and writes use POST with a JSON body, except the upload route, which is multipart. The download
 * route returns a raw streamed body instead of a parsed model.
 */
package com.jalnevia.strata.data

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * StrataApi - Retrofit interface for Strata's dynamic routes.
 */
interface StrataApi {
    @GET("me.runic")
    suspend fun me(): MeResponse

    @POST("auth.runic")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @POST("vault/bootstrap.runic")
    suspend fun bootstrapVault(@Body request: SecureVaultBootstrapRequest): SecureVaultBootstrapResponse

    @POST("vault/share/invite.runic")
    suspend fun createInvite(@Body request: SecureVaultInviteRequest): SecureVaultInviteResponse

    @GET("vault/share/invites.runic")
    suspend fun listInvites(): SecureVaultInviteListResponse

    @POST("vault/public.publish.runic")
    suspend fun publishSnapshot(@Body request: SecureVaultPublicSnapshotRequest): SecureVaultPublicSnapshotResponse

    /**
     * Returns the same AuthResponse type as login.
     */
    @POST("auth/refresh.runic")
    suspend fun refresh(@Body request: RefreshRequest): AuthResponse

    @POST("auth/logout.runic")
    suspend fun logout(@Body request: LogoutRequest): BasicStatusResponse

    @GET("list.runic")
    suspend fun listFiles(
        @Query("path") path: String,
        @Query("owner") owner: String? = null,
    ): FileListResponse

    @GET("trash.runic")
    suspend fun listTrash(): FileListResponse

    @GET("shared.runic")
    suspend fun listSharedWithMe(): SharedListResponse

    @POST("create_folder.runic")
    suspend fun createFolder(@Body request: CreateFolderRequest): BasicStatusResponse

    /**
     * The file is sent as a single multipart part, and a null path is left off the query string.
     */
    @Multipart
    @POST("upload.runic")
    suspend fun uploadFile(
        @Query("path") path: String?,
        @Part file: MultipartBody.Part,
    ): BasicStatusResponse

    @Streaming
    @GET("download.runic")
    suspend fun downloadFile(
        @Query("path") path: String,
        @Query("owner") owner: String? = null,
    ): ResponseBody

    @POST("delete.runic")
    suspend fun deleteFile(@Body request: PathRequest): BasicStatusResponse

    @POST("rename.runic")
    suspend fun rename(@Body request: RenameRequest): BasicStatusResponse

    /**
     * Uses the same trash.runic path as listTrash, so only POST versus GET tells the two calls
     * apart.
     */
    @POST("trash.runic")
    suspend fun trashFile(@Body request: PathRequest): BasicStatusResponse

    @POST("share/user.runic")
    suspend fun shareWithUser(@Body request: ShareUserRequest): ShareUserResponse

    @POST("share.runic")
    suspend fun createLink(@Body request: ShareLinkRequest): ShareLinkResponse

    @GET("sharing/links.runic")
    suspend fun listLinks(): ShareLinksResponse

    @GET("sharing/grants.runic")
    suspend fun listGrants(@Query("path") path: String): GrantsResponse

    @GET("sharing/policy.runic")
    suspend fun sharingPolicy(): SharingPolicy

    @POST("sharing/revoke.runic")
    suspend fun revokeLink(@Body request: RevokeLinkRequest): BasicStatusResponse

}
