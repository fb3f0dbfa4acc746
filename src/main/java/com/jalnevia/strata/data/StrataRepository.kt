/*
 * Acts as the app's single gateway to one file-storage server at a time. It keeps the signed-in
 * session in a volatile field backed by SessionRepository, and builds OkHttp clients and Retrofit
 * services that it caches per server base URL under one shared lock. File, trash, sharing, invite
 * and vault operations run on the IO dispatcher, and server "status" fields that are not "success"
 * become StrataApiException. Operations made offline are stored in the local cache database and
 * replayed later. Every authenticated call needs a session from login or from storage first, and
 * clearSession drops both the session and the cached clients.
 */
package com.jalnevia.strata.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import com.google.gson.Gson
import com.jalnevia.strata.organize.OrganizeApi
import com.jalnevia.strata.organize.OrganizeClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds at most one session; every per-server map below is guarded by synchronized(apiByBase),
 * which serves as the common lock for all of them.
 */
class StrataRepository(private val context: Context) {
    private val gson: Gson = Gson()
    private val sessionRepository = SessionRepository(context)
    /**
     * Local database access, used both for file-name/size metadata and for the queue of pending
     * offline operations.
     */
    private val cacheDao: VaultCacheDao = LocalCacheDatabase.get(context).vaultCacheDao()

    /**
     * Loaded from storage at construction and replaced by login, refresh and clearSession;
     * volatile because OkHttp threads read it from the bearer lambda and the refresh
     * authenticator.
     */
    @Volatile private var session: SessionBundle? = sessionRepository.load()

    // Retrofit services bound to the current server. Kept per base URL so switching servers never
    // reuses the wrong host.
    private val apiByBase = HashMap<String, StrataApi>()

    /** Drops the cached session and its Retrofit client (logout / unpair). */
    fun clearSession() {
        // Persisted state is cleared before the in-memory field, so a later restart cannot bring
        // the old session back.
        sessionRepository.clear()
        session = null
        // The same lock that getOrPut uses, so no client can be built for the old server while the
        // maps are being emptied.
        synchronized(apiByBase) {
            apiByBase.clear()
            authedClientByBase.clear()
            blocksApiByBase.clear()
            dashboardApiByBase.clear()
            v13ApiByBase.clear()
        }
        // Feature discovery results belong to the old server and must not answer for the next one.
        ServerFeaturesCache.clear()
    }

    fun currentSession(): SessionBundle? = session

    /**
     * Read from storage on every call; nothing in this class caches the vault.
     */
    fun currentVault(): VaultBundle? = sessionRepository.loadVault()

    val appSettings: AppSettings = AppSettings(context)

    /**
     * Common timeouts for every client here: 20 s to connect and 120 s for each read or write;
     * callers add their own interceptors or call timeout.
     */
    private fun baseClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)

    private fun retrofit(baseUrl: String, client: OkHttpClient): StrataApi =
        Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(StrataApi::class.java)

    // Unauthenticated client for the login/refresh round-trips themselves.
    private val plainClient: OkHttpClient by lazy {
        // Carries no bearer header and no authenticator, so login, logout and the refresh calls
        // made through it can never trigger a nested refresh.
        baseClientBuilder().addInterceptor(StrataErrorInterceptor()).build()
    }

    private fun plainApi(baseUrl: String): StrataApi = retrofit(baseUrl, plainClient)

    // Authenticated client: bearer injection + transparent 401 refresh-and-retry. Cached per server.
    private val authedClientByBase = HashMap<String, OkHttpClient>()

    /**
     * One authenticated client per base URL; getOrPut inside the lock makes concurrent callers
     * share a single instance. It throws SessionExpiredException when there is no session.
     */
    fun authedHttpClient(): OkHttpClient {
        val current = session ?: throw SessionExpiredException("Sign in first")
        return synchronized(apiByBase) {
            authedClientByBase.getOrPut(current.baseUrl) {
                baseClientBuilder()
                    .addInterceptor(BearerInterceptor { session?.accessToken })
                    .addInterceptor(StrataErrorInterceptor())
                    .authenticator(RefreshAuthenticator { refreshBlocking() })
                    .build()
            }
        }
    }

    /**
     * The client is fetched before taking the lock; the JVM lock is reentrant, so the nested
     * synchronized inside authedHttpClient would not deadlock either way.
     */
    private fun api(): StrataApi {
        val bundle = session ?: throw SessionExpiredException("Sign in first")
        val client = authedHttpClient()
        return synchronized(apiByBase) {
            apiByBase.getOrPut(bundle.baseUrl) { retrofit(bundle.baseUrl, client) }
        }
    }

    private val blocksApiByBase = HashMap<String, BlocksApi>()

    /**
     * The blocks client. Built on the same bearer-authed HTTP client as the rest of the API,
     * bound to the current server.
     */
    fun blocksApi(): BlocksApi {
        // Same pattern as api(): reject when signed out, share the authenticated client, and cache
        // one service per base URL.
        val bundle = session ?: throw SessionExpiredException("Sign in first")
        val client = authedHttpClient()
        return synchronized(apiByBase) {
            blocksApiByBase.getOrPut(bundle.baseUrl) {
                Retrofit.Builder()
                    .baseUrl(bundle.baseUrl.trimEnd('/') + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(BlocksApi::class.java)
            }
        }
    }

    private val dashboardApiByBase = HashMap<String, DashboardApi>()

    /** The dashboard client, bound to the current server. */
    fun dashboard(): DashboardClient {
        val bundle = session ?: throw SessionExpiredException("Sign in first")
        val client = authedHttpClient()
        val api = synchronized(apiByBase) {
            dashboardApiByBase.getOrPut(bundle.baseUrl) {
                Retrofit.Builder()
                    .baseUrl(bundle.baseUrl.trimEnd('/') + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(DashboardApi::class.java)
            }
        }
        // A new DashboardClient wrapper is made on each call, while the Retrofit service under it
        // stays cached.
        return DashboardClient(api)
    }

    private val v13ApiByBase = HashMap<String, StrataV13Api>()

    /**
     * The v13 client. Bound on the same bearer-authed HTTP client as [api] so session loss
     * propagates identically to every other Strata API call.
     */
    fun v13(): StrataV13Client {
        val bundle = session ?: throw SessionExpiredException("Sign in first")
        val client = authedHttpClient()
        val api = synchronized(apiByBase) {
            v13ApiByBase.getOrPut(bundle.baseUrl) {
                Retrofit.Builder()
                    .baseUrl(bundle.baseUrl.trimEnd('/') + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(StrataV13Api::class.java)
            }
        }
        // As with the dashboard, only the underlying StrataV13Api is cached; the wrapper is
        // rebuilt each time.
        return StrataV13Client(api)
    }

    private val organizeApiByBase = HashMap<String, OrganizeApi>()

    /** The organize client, bound to the same bearer-authed HTTP client. */
    fun organize(): OrganizeClient {
        val bundle = session ?: throw SessionExpiredException("Sign in first")
        val client = authedHttpClient()
        val api = synchronized(apiByBase) {
            organizeApiByBase.getOrPut(bundle.baseUrl) {
                Retrofit.Builder()
                    .baseUrl(bundle.baseUrl.trimEnd('/') + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(OrganizeApi::class.java)
            }
        }
        // Same shape as the other clients: a fresh wrapper around the cached per-server
        // OrganizeApi.
        return OrganizeClient(api)
    }

    /**
     * Live server-feature discovery. Cached per server + client config (ServerFeaturesCache);
     * [forceReload] skips the cache and asks the server again. Without a session nothing is
     * available.
     */
    suspend fun serverFeatures(forceReload: Boolean = false): ServerFeatures = withContext(Dispatchers.IO) {
        // Signed out means no server to ask, so the empty feature set is returned without any
        // network call.
        val bundle = session ?: return@withContext ServerFeatures.NONE
        // The client config is part of the cache key, so a change in it makes earlier entries
        // miss.
        val appVersion = ClientConfigStore.current(context)
        val now = System.currentTimeMillis()
        if (!forceReload) {
            // fresh returns null when nothing usable is stored for this server and config, and the
            // code then falls through to a network fetch.
            ServerFeaturesCache.fresh(bundle.baseUrl, appVersion, now)?.let { return@withContext it }
        }
        // If the fetch throws, the exception propagates and nothing is stored.
        val fresh = v13().features(appVersion)
        ServerFeaturesCache.store(bundle.baseUrl, appVersion, fresh, now)
        fresh
    }

    /**
     * Runs a credential refresh. Called from an OkHttp authenticator thread, so it must be
     * synchronous: returns the new access token, or null when refresh is impossible.
     */
    private fun refreshBlocking(): String? {
        // Null here means the authenticator gets no token: either nobody is signed in or the
        // session never received a refresh token.
        val bundle = session ?: return null
        val refreshToken = bundle.refreshToken ?: return null
        val payload = gson.toJson(RefreshRequest(refreshToken)).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(bundle.baseUrl.trimEnd('/') + "/auth/refresh.runic")
            .post(payload)
            .build()
        return try {
            // use closes the response whatever the parse outcome.
            plainClient.newCall(request).execute().use { response ->
                val parsed = gson.fromJson(response.body?.string(), AuthResponse::class.java)
                // Same field precedence as login: access_token first, then token.
                val newAccess = parsed?.access_token ?: parsed?.token
                if (newAccess == null) {
                    null
                } else {
                    // copy keeps the existing refresh token and other fields; only the access
                    // token changes. It is persisted before the in-memory field is updated.
                    val updated = bundle.copy(accessToken = newAccess)
                    sessionRepository.save(updated)
                    session = updated
                    newAccess
                }
            }
        } catch (_: IOException) {
            null
        }
    }

    // A missing status counts as success; any other status than "success" is an API error.
    private fun <T> requireSuccess(status: String?, message: String?, code: String?, fallback: String, value: T): T {
        // Example: status null returns value, status "success" returns value, and status "error"
        // with message null throws using the fallback text.
        if (status != null && status != "success") {
            // The HTTP layer already succeeded, hence status 200; the failure is carried in the
            // body's status field.
            throw StrataApiException(200, code, message ?: fallback)
        }
        return value
    }

    suspend fun login(baseUrl: String, request: LoginRequest): SessionBundle =
        withContext(Dispatchers.IO) {
            // The stored base URL has no trailing slash; each client builder adds exactly one
            // back.
            val trimmed = baseUrl.trimEnd('/')
            val response = plainApi(trimmed).login(request)
            // Unlike requireSuccess, a missing status also counts as failure here.
            if (response.status != "success") {
                throw StrataApiException(200, null, response.message ?: "Sign-in failed")
            }
            val accessToken = response.access_token ?: response.token
                ?: throw StrataApiException(200, null, "The server sent no access token")
            // When the response omits provider or username, the values from the request are used
            // instead; the display name and account id have no fallback.
            val bundle = SessionBundle(
                trimmed,
                accessToken,
                response.refresh_token,
                response.provider ?: request.provider,
                response.user?.username ?: request.username,
                response.user?.display_username,
                response.account_id,
            )
            // Persisted first so the session survives a restart, then published to the volatile
            // field that the interceptors read.
            sessionRepository.save(bundle)
            session = bundle
            // Cached API clients are tied to the previous session.
            synchronized(apiByBase) { apiByBase.clear() }
            // Only a non-blank username is remembered, so an empty sign-in form never erases the
            // stored one.
            if (request.username.isNotBlank()) appSettings.lastUsername = request.username
            bundle
        }

    /**
     * The coroutine counterpart of refreshBlocking; it throws SessionExpiredException where that
     * method returns null.
     */
    suspend fun refreshSession(current: SessionBundle): SessionBundle =
        withContext(Dispatchers.IO) {
            val refreshToken = current.refreshToken
                ?: throw SessionExpiredException("No refresh token available")
            val response = plainApi(current.baseUrl).refresh(RefreshRequest(refreshToken))
            if (response.status != "success") {
                throw SessionExpiredException(response.message ?: "Refresh failed")
            }
            val accessToken = response.access_token ?: response.token
                ?: throw SessionExpiredException("Missing access token")
            val updated = current.copy(accessToken = accessToken)
            sessionRepository.save(updated)
            session = updated
            updated
        }

    /** Fetches the signed-in account. */
    suspend fun me(): MeUser = withContext(Dispatchers.IO) {
        // A response without a user object counts as an error, not as an empty account.
        api().me().user ?: throw StrataApiException(200, null, "The server sent no account")
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // Snapshot of the field, so the server call uses the session that was current when
            // logout began.
            val bundle = session
            if (bundle != null) {
                // Best effort: any failure of the server-side logout is ignored so local sign-out
                // always happens.
                runCatching {
                    plainApi(bundle.baseUrl).logout(LogoutRequest(bundle.accessToken, bundle.refreshToken))
                }
            }
            // Runs whether or not the server call succeeded.
            clearSession()
        }
    }

    suspend fun listFiles(location: DriveLocation): List<FileItem> = withContext(Dispatchers.IO) {
        // A missing files array is treated as an empty folder.
        val files = api().listFiles(location.path, location.owner).files.orEmpty()
        // Only the user's own locations are cached, keyed by the full child path built by
        // childPath.
        if (location.isOwn) {
            // File-name/size metadata only - never content.
            cacheDao.upsertDocuments(files.map {
                VaultDocumentEntity(location.childPath(it.name), it.size)
            })
        }
        // Results are sorted after caching, so the cache write is unaffected by display order.
        sortEntries(files)
    }

    suspend fun listTrash(): List<FileItem> = withContext(Dispatchers.IO) {
        // Same folder-first ordering as listFiles, but nothing is written to the cache.
        sortEntries(api().listTrash().files.orEmpty())
    }

    suspend fun createFolder(path: String) = withContext(Dispatchers.IO) {
        api().createFolder(CreateFolderRequest(path))
            .let { requireSuccess(it.status, it.message, it.code, "Could not create the folder", Unit) }
    }

    suspend fun rename(path: String, newName: String) = withContext(Dispatchers.IO) {
        // Same status handling as createFolder, with its own fallback message.
        api().rename(RenameRequest(path, newName))
            .let { requireSuccess(it.status, it.message, it.code, "Could not rename", Unit) }
    }

    suspend fun uploadDocument(sourceUri: Uri, remoteFolder: String?): BasicStatusResponse = withContext(Dispatchers.IO) {
        // The content URI is copied to a real file because asRequestBody needs a File.
        val tempFile = copyUriToTempFile(sourceUri)
        try {
            // Prefers the provider's MIME type and falls back to the file-name extension.
            val mediaType = context.contentResolver.getType(sourceUri) ?: mimeTypeForName(tempFile.name)
            val api = api()
            // Normalises the folder, for example " /docs/sub/ " becomes "docs/sub"; blank or null
            // sends no folder.
            val folder = remoteFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
            api.uploadFile(
                path = folder,
                file = MultipartBody.Part.createFormData("file", tempFile.name, tempFile.asRequestBody(mediaType.toMediaTypeOrNull())),
            ).let { requireSuccess(it.status, it.message, it.code, "Upload failed", it) }
        } finally {
            // The temp copy is removed whether the upload succeeded or threw.
            tempFile.delete()
        }
    }

    suspend fun trashFile(path: String): BasicStatusResponse = withContext(Dispatchers.IO) {
        api().trashFile(PathRequest(path))
            .let { requireSuccess(it.status, it.message, it.code, "Could not move to trash", it) }
    }

    suspend fun restoreFromTrash(name: String): BasicStatusResponse = withContext(Dispatchers.IO) {
        // Accepts a bare name or one already under the trash: "a.txt" and ".trash/a.txt" both
        // become ".trash/a.txt".
        val original = trashPath(name)
        // Restore goes through the trash endpoint, with the restore flag set.
        api().trashFile(PathRequest(original, restore = true))
            .let { requireSuccess(it.status, it.message, it.code, "Could not restore", it) }
    }

    suspend fun deleteFile(path: String): BasicStatusResponse = withContext(Dispatchers.IO) {
        // A path under ".trash/" is flagged as a permanent delete from the trash.
        api().deleteFile(PathRequest(path, from_trash = path.startsWith(TRASH_PREFIX)))
            .let { requireSuccess(it.status, it.message, it.code, "Could not delete", it) }
    }

    /**
     * Downloads [path] into the app cache and returns the file. Writes through a .part file that
     * is renamed into place, so a half-written download never appears under the final name.
     */
    suspend fun downloadToCache(path: String, owner: String?): File = withContext(Dispatchers.IO) {
        val body = api().downloadFile(path, owner)
        val dir = File(context.cacheDir, "strata_preview").apply { mkdirs() }
        // Only the last path segment is kept; a path ending in '/' gives a blank name and falls
        // back to "preview.bin".
        val fileName = path.substringAfterLast('/').ifBlank { "preview.bin" }
        val target = File(dir, fileName)
        val temp = File(dir, "$fileName.part")
        // The whole body is written to the .part file before the final name is touched.
        body.byteStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
        if (target.exists()) target.delete()
        // renameTo can fail, for example across filesystems, so the fallback copies the data and
        // then removes the .part file.
        if (!temp.renameTo(target)) { temp.copyTo(target, overwrite = true); temp.delete() }
        target
    }

    /** Downloads [path] into [target] through a temporary .part file. */
    suspend fun downloadTo(path: String, owner: String?, target: File): File =
        withContext(Dispatchers.IO) {
            // Creates any missing directories before the .part file is opened beside the target.
            target.parentFile?.mkdirs()
            // Download into a temp file first so a failure never clobbers an
            // existing copy of the target.
            val temp = File(target.parentFile, "${target.name}.part")
            try {
                val body: ResponseBody = api().downloadFile(path, owner)
                body.byteStream().use { input ->
                    FileOutputStream(temp).use { output -> input.copyTo(output) }
                }
                if (target.exists()) target.delete()
                // Same rename-or-copy fallback as downloadToCache; the finally block removes the
                // .part file in either case.
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                }
            } finally {
                // After a successful rename the .part file no longer exists, so this delete simply
                // does nothing.
                temp.delete()
            }
            target
        }

    /** Saves [path] to the public Downloads collection through [DownloadSink]. */
    suspend fun downloadToDownloads(path: String, owner: String?): DownloadSink.Saved = withContext(Dispatchers.IO) {
        val body = api().downloadFile(path, owner)
        body.byteStream().use { input ->
            DownloadSink.save(context, path.substringAfterLast('/'), input, body.contentLength())
        }
    }

    suspend fun queueUpload(sourceUri: Uri, remoteFolder: String?) {
        // Only the URI string is stored, not the file data, so replay reads the content again from
        // that URI.
        cacheDao.upsertQueuedOperation(
            QueuedOperationEntity(
                operation = "upload",
                payload = gson.toJson(UploadOperationPayload(sourceUri.toString(), remoteFolder)),
                status = "pending",
            ),
        )
    }

    /**
     * Replay runs only the operation names "delete" and "trash"; any other name matches no branch
     * and is removed without running.
     */
    suspend fun queuePathOperation(operation: String, path: String) {
        cacheDao.upsertQueuedOperation(
            QueuedOperationEntity(
                operation = operation,
                payload = gson.toJson(PathOperationPayload(path)),
                status = "pending",
            ),
        )
    }

    /**
     * Entries run in the order the DAO returns them, and each one is removed once its call
     * returns. A KeyMissingException or a StrataApiException stops the whole replay after updating
     * the entry, while any other exception marks the entry "retry" and moves on.
     */
    suspend fun replayQueuedOperations() {
        for (operation in cacheDao.listQueuedOperations()) {
            try {
                when (operation.operation) {
                    "upload" -> {
                        val payload = gson.fromJson(operation.payload, UploadOperationPayload::class.java)
                        uploadDocument(Uri.parse(payload.localUri), payload.remoteFolder)
                    }
                    "delete" -> {
                        val payload = gson.fromJson(operation.payload, PathOperationPayload::class.java)
                        deleteFile(payload.path)
                    }
                    "trash" -> {
                        val payload = gson.fromJson(operation.payload, PathOperationPayload::class.java)
                        trashFile(payload.path)
                    }
                }
                cacheDao.deleteQueuedOperation(operation.id)
            } catch (reconnect: KeyMissingException) {
                cacheDao.updateQueuedOperationStatus(operation.id, "retry")
                // Rethrown so the caller can deal with the missing key; the entry stays queued for
                // a later replay.
                throw reconnect
            } catch (error: StrataApiException) {
                // Example: a 404 is dropped for good, while a 401, a 500, or a status-field
                // failure reported as 200 by requireSuccess is kept as "retry".
                if (error.httpStatus in 400..499 && !error.isUnauthorized) {
                    cacheDao.deleteQueuedOperation(operation.id)
                    throw error
                }
                cacheDao.updateQueuedOperationStatus(operation.id, "retry")
                throw error
            } catch (_: Exception) {
                cacheDao.updateQueuedOperationStatus(operation.id, "retry")
            }
        }
    }

    /**
     * Held in memory only and shared by all callers; it is not written to storage.
     */
    @Volatile private var cachedPolicy: SharingPolicy? = null

    suspend fun sharingPolicy(forceReload: Boolean = false): SharingPolicy? =
        withContext(Dispatchers.IO) {
            // A cached policy wins unless a reload is forced.
            if (!forceReload) cachedPolicy?.let { return@withContext it }
            // Any failure becomes null and leaves the earlier cached value in place.
            val policy = runCatching { api().sharingPolicy() }.getOrNull()
            if (policy != null) cachedPolicy = policy
            policy
        }

    suspend fun createLink(request: ShareLinkRequest): ShareLinkResponse = withContext(Dispatchers.IO) {
        api().createLink(request)
            .let { requireSuccess(it.status, it.message, it.code, "Could not create the link", it) }
    }

    suspend fun listLinks(): List<ShareLink> = withContext(Dispatchers.IO) {
        api().listLinks().links.orEmpty()
    }

    suspend fun revokeLink(id: String) = withContext(Dispatchers.IO) {
        api().revokeLink(RevokeLinkRequest(id))
            .let { requireSuccess(it.status, it.message, it.code, "Could not revoke the link", Unit) }
    }

    suspend fun shareWithUser(request: ShareUserRequest): ShareUserResponse = withContext(Dispatchers.IO) {
        api().shareWithUser(request)
            .let { requireSuccess(it.status, it.message, it.code, "Could not share", it) }
    }

    suspend fun listSharedWithMe(): List<SharedItem> = withContext(Dispatchers.IO) {
        api().listSharedWithMe().shared.orEmpty()
    }

    suspend fun listGrants(path: String): List<ShareGrant> = withContext(Dispatchers.IO) {
        api().listGrants(path).grants.orEmpty()
    }

    /**
     * Null when signed out, because the URL needs the session's server.
     */
    fun publicUrl(linkPath: String): String? =
        session?.let { ShareContract.publicUrl(it.baseUrl, linkPath) }

    /**
     * Fetches the downloads manifest. Unauthenticated and short-timeout; any failure is
     * swallowed (null).
     */
    suspend fun fetchDownloadsManifest(baseUrl: String): DownloadsManifest? = withContext(Dispatchers.IO) {
        // A throwaway client whose 5 s call timeout covers the whole request, including reading
        // the body.
        val client = baseClientBuilder().callTimeout(5, TimeUnit.SECONDS).build()
        val request = Request.Builder()
            .url(UpdateContract.manifestUrl(baseUrl))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                // A missing body also yields null; parse errors are absorbed by the surrounding
                // runCatching.
                response.body?.string()?.let { UpdateContract.parse(it) }
            }
        }.getOrNull()
    }

    suspend fun bootstrapVault(passphrase: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        val existing = sessionRepository.loadVault()
        // An existing vault is returned as is without contacting the server, and the passphrase is
        // not checked in that case.
        if (existing != null) return@withContext mapOf<String, Any?>("vault_id" to existing.vaultId, "device_id" to existing.deviceId)
        // Throws IllegalArgumentException for a blank passphrase, but only on first setup.
        require(passphrase.isNotBlank()) { "Recovery passphrase is required" }

        val salt = VaultCrypto.randomSalt()
        // A fresh random salt per vault, so the same passphrase gives a different master key on
        // each new vault.
        val masterKey = VaultCrypto.deriveMasterKey(passphrase, salt)

        val deviceId = VaultCrypto.generateDeviceId()
        val deviceName = "Android"
        val createdAt = System.currentTimeMillis()
        // An insertion-ordered map, so the device payload keeps its field order before canonical
        // encoding.
        val devicePayload = linkedMapOf<String, Any?>(
            "device_id" to deviceId,
            "device_name" to deviceName,
            "created_at" to createdAt,
        )

        // The device record is encrypted with the master key, tagged as the "device" bundle.
        val envelope = VaultCrypto.encodeEnvelope(
            key = masterKey,
            plaintext = VaultCrypto.canonicalJsonBytes(devicePayload),
            metadata = mapOf("bundle" to "device"),
        )

        // The server receives the salt, the KDF name and the encrypted device bundle; neither the
        // passphrase nor the master key is part of the request.
        val bootstrapReq = SecureVaultBootstrapRequest(
            device_id = deviceId,
            device_name = deviceName,
            device_bundle = gson.toJson(envelope),
            bootstrap_bundle = mapOf(
                "salt" to VaultCrypto.b64UrlEncode(salt),
                "kdf" to "pbkdf2-hmac-sha256",
                "manifest_format" to "strata-secure-v1"
            )
        )

        val response = api().bootstrapVault(bootstrapReq)
        val vault = response.vault
        // Fails when the status is anything other than "success", including null, or when the
        // vault object is absent.
        if (response.status != "success" || vault == null) throw StrataApiException(200, null, "Vault bootstrap failed")

        val vid = vault["vault_id"]?.toString()
        if (vid != null) {
            // Salt and master key are stored locally in base64url next to the ids, so later calls
            // need no passphrase.
            sessionRepository.saveVault(VaultBundle(vid, deviceId, deviceName, VaultCrypto.b64UrlEncode(salt), VaultCrypto.b64UrlEncode(masterKey), createdAt))
            vault
        } else {
            throw StrataApiException(200, null, "Missing vault id")
        }
    }

    suspend fun publishSnapshot(sourceUri: Uri): String = withContext(Dispatchers.IO) {
        val current = session ?: throw SessionExpiredException("Sign in first")
        // Requires bootstrapVault to have stored a vault first.
        val vaultBundle = currentVault() ?: throw IllegalStateException("Secure vault is not initialized")
        // The whole file is held in memory; it is needed both for encryption and for the hash.
        val plaintext = readUriBytes(sourceUri)
        val displayName = displayNameForUri(sourceUri)
        // A new random 32-byte key per snapshot, used only for this file.
        val fileKey = VaultCrypto.randomBytes(32)
        val envelope = VaultCrypto.encodeEnvelope(
            key = fileKey,
            plaintext = plaintext,
            metadata = mapOf("file_name" to displayName),
        )
        val api = api()
        val shareReq = SecureVaultPublicSnapshotRequest(
            vault_id = vaultBundle.vaultId,
            file_name = displayName,
            mime_type = mimeTypeForName(displayName),
            blob = Base64.encodeToString(VaultCrypto.canonicalJsonBytes(envelope), Base64.NO_WRAP),
            sha256 = MessageDigest.getInstance("SHA-256").digest(plaintext).joinToString("") { "%02x".format(it) }
        )

        // The file key is not part of the request; it only goes into the URL built from the
        // returned token.
        val snapshot = api.publishSnapshot(shareReq).snapshot
        val token = snapshot?.get("token")?.toString()
        if (token != null) {
            // The shareable URL combines the server, the token and the file key, so the key
            // reaches the recipient only through the link.
            VaultCrypto.buildPublicSnapshotUrl(current.baseUrl, token, fileKey)
        } else {
            throw StrataApiException(200, null, "Missing snapshot token")
        }
    }

    /**
     * The share key arrives already wrapped by the caller; it is passed through unchanged.
     */
    suspend fun createInvite(recipientUsername: String, wrappedShareKey: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        val vaultBundle = currentVault() ?: throw IllegalStateException("Secure vault is not initialized")
        val req = SecureVaultInviteRequest(vaultBundle.vaultId, recipientUsername, wrappedShareKey)
        api().createInvite(req).invite ?: throw StrataApiException(200, null, "Invite failed")
    }

    suspend fun listInvites(): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        api().listInvites().invites.orEmpty()
    }

    // Folders first, then by name ignoring case.
    private fun sortEntries(files: List<FileItem>): List<FileItem> =
        files.sortedWith(compareBy<FileItem> { !it.is_dir }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    private fun copyUriToTempFile(sourceUri: Uri): File {
        val dir = File(context.cacheDir, "strata_uploads").apply { mkdirs() }
        // The temp file is named after the display name inside the app cache's strata_uploads
        // directory.
        val destination = File(dir, displayNameForUri(sourceUri))
        // A provider that returns no stream becomes an IOException instead of a null dereference.
        val input = context.contentResolver.openInputStream(sourceUri)
            ?: throw IOException("Unable to read the selected file")
        input.use {
            destination.outputStream().use { out -> it.copyTo(out) }
        }
        return destination
    }

    private fun readUriBytes(sourceUri: Uri): ByteArray {
        val input = context.contentResolver.openInputStream(sourceUri)
            ?: throw IOException("Unable to read the selected file")
        // use closes the stream after readBytes.
        return input.use { it.readBytes() }
    }

    fun displayNameForUri(uri: Uri): String {
        // Prefer the provider's display name; the last path segment is only a fallback. Some
        // providers omit the column or fail the query, so the query is guarded.
        val queried = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cur ->
                    val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && cur.moveToFirst()) cur.getString(idx) else null
                }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        val raw = queried
            ?: uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':')
            ?: "upload.bin"
        // Separators are replaced so the name cannot leave the cache directory: "../x" becomes
        // ".._x", and "." or ".." fall back to "upload.bin".
        return raw.replace('/', '_').replace('\\', '_').trim()
            .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "upload.bin"
    }

    private fun mimeTypeForName(name: String): String {
        // "Report.PDF" gives "pdf"; a name without a dot gives an empty extension, which maps to
        // the octet-stream default.
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }


    companion object {
        /**
         * Marks paths inside the trash; deleteFile and trashPath both test for it.
         */
        const val TRASH_PREFIX = ".trash/"

        // Maps a trash entry name to its path under the trash folder.
        fun trashPath(name: String): String =
            if (name.startsWith(TRASH_PREFIX)) name else TRASH_PREFIX + name
    }
}
