package com.jalnevia.strata.data

import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class StrataV13Client(private val api: StrataV13Api) {

    /** Read the policy flags, folding every insufficient answer to the defaults. */
    suspend fun features(config: ClientConfig): ServerFeatures {
        val json = try {
            api.policy()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: SessionExpiredException) {
            throw expired
        } catch (_: IOException) {
            // Unreachable policy means: keep the client defaults, never raise an error.
            null
        } catch (_: RuntimeException) {
            null
        }
        return ServerFeatures.from(json, config)
    }

    /**
     * One timeline page, or null when the server answers 404 with a code other than
     * `not_found`.
     */
    suspend fun timeline(
        cursor: String?,
        limit: Int,
        from: String? = null,
        to: String? = null,
        deviceId: String? = null,
    ): TimelinePage? =
        orNullOn404 {
            // An empty cursor is sent as no cursor; the limit is clamped, so 500 becomes 200 and 0
            // becomes 1.
            api.timeline(cursor?.takeIf { it.isNotEmpty() }, limit.coerceIn(1, 200), from, to, deviceId)
        }?.let(V13Json::timeline)

    /** Thumbnail bytes, or null when the asset is gone (404), the body is empty, or it is
     *  larger than [MAX_THUMB_DOWNLOAD]. */
    suspend fun thumb(id: String): ByteArray? {
        return try {
            api.thumb(id).use { body ->
                val bytes = body.bytes()
                // A body of exactly MAX_THUMB_DOWNLOAD bytes (1,048,576) is still accepted.
                if (bytes.isEmpty() || bytes.size > MAX_THUMB_DOWNLOAD) null else bytes
            }
        } catch (missing: StrataApiException) {
            if (missing.httpStatus == 404) null else throw missing
        }
    }

    /** The catalog detail for [id], or null on any 404. */
    suspend fun photoItem(id: String): PhotoItemDetail? =
        orNullOn404(tolerateUnknownRoute = true) { api.photoItem(id) }?.let(V13Json::photoItem)

    suspend fun photoEditPlan(body: JsonObject): JsonObject = api.photoEditPlan(body)

    suspend fun pictureIndex(): JsonObject = api.pictureIndex(JsonObject())

    suspend fun pictureSearch(q: String): JsonObject = api.pictureSearch(q)

    suspend fun poll(driveCursor: Long?, eventCursor: String?, wait: Int, pimToken: String? = null): PollAnswer? =
        orNullOn404 {
            api.poll(driveCursor?.toString(), eventCursor, wait.coerceIn(0, 25), pimToken)
        }?.let(V13Json::poll)

    /** Account-scoped events. `open` = awaiting-input feed; `all` = the history.
     *  Null on a 404 whose code is not `not_found`. */
    suspend fun events(openOnly: Boolean = true, limit: Int = 50): EventsPage? =
        orNullOn404 {
            api.accountEvents(if (openOnly) "open" else "all", limit.coerceIn(1, 200))
        }?.let(V13Json::events)

    suspend fun resolve(eventId: String, action: String): ResolveResult =
        V13Json.resolve(api.resolveEvent(V13Payloads.resolve(eventId, action)))

    suspend fun job(jobId: String): ServerJob? =
        orNullOn404(tolerateUnknownRoute = true) { api.job(jobId) }
            ?.let { V13Json.obj(it, "job") }
            ?.let(V13Json::job)

    /**
     * The recent run history. A 404 whose code is not `not_found`, or an answer without a
     * `jobs` array, yields an empty list; any other failure propagates.
     */
    suspend fun recentJobs(): List<ServerJob> {
        // A `not_found` 404 is not tolerated here and propagates.
        val json = orNullOn404 { api.jobs() } ?: return emptyList()
        return V13Json.array(json, "jobs")
            ?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject?.let(V13Json::job) }
            ?: emptyList()
    }

    /** Requests cancellation of [jobId]; returns the job as the server reports it. */
    suspend fun cancelJob(jobId: String): ServerJob? =
        V13Json.obj(api.cancelJob(V13Payloads.jobId(jobId)), "job")?.let(V13Json::job)

    suspend fun restoreToDrive(
        snapshotId: String,
        sets: List<String>,
        path: String? = null,
    ): RestoreToDriveStart {
        val json = api.restoreToDrive(V13Payloads.restoreToDrive(snapshotId, sets, path))
        return RestoreToDriveStart(
            jobId = V13Json.cursor(json, "job_id")
                ?: throw StrataApiException(200, null, "The server sent no job id"),
            path = V13Json.str(json, "path").orEmpty(),
        )
    }

    /**
     * Streams one backup file into [target] through a `.part` file, reporting the running
     * byte count to [onBytes]; returns the number of bytes written.
     */
    suspend fun downloadBackupFile(
        source: PhotoSource,
        target: File,
        onBytes: (Long) -> Unit = {},
    ): Long {
        target.parentFile?.mkdirs()
        // The partial file sits in the same directory as the target, so the final rename never
        // crosses directories and the target is only ever replaced by a complete download.
        val tmp = File(target.parentFile, "${target.name}.part")
        var total = 0L
        try {
            api.backupFile(source.snapshotId, source.set, source.path).use { body ->
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked once per 64 KiB chunk so a cancelled download stops
                            // promptly; the resulting CancellationException reaches the catch
                            // below, which removes the partial file.
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            total += n
                            onBytes(total)
                        }
                    }
                }
            }
            // renameTo can fail when the target already exists, so an existing target is deleted
            // and the rename tried once more before giving up.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) throw IOException("Could not save ${target.name}")
            }
        } catch (e: Throwable) {
            tmp.delete()
            throw e
        }
        tmp.delete()
        return total
    }

    /**
     * The account-wide cursor feed. [moveRows] sends the move-rows flag (value 2); a
     * positive [wait] (at most 25) asks the server to hold the request until changes occur.
     */
    suspend fun changes(
        cursor: String?,
        limit: Int = 1000,
        moveRows: Boolean,
        wait: Int = 0,
    ): ChangesPage {
        val limit = limit.coerceIn(1, 1000)
        // A wait of 40 is sent as 25, while 0 or a negative wait omits the parameter entirely.
        return V13Json.changes(api.changes(cursor, limit, if (moveRows) 2 else null, wait.coerceIn(0, 25).takeIf { it > 0 }))
    }

    /**
     * A 404 whose code is not `not_found` yields null; a `not_found` 404 yields null only
     * when [tolerateUnknownRoute] is set. Every other failure propagates.
     */
    private suspend fun orNullOn404(
        tolerateUnknownRoute: Boolean = false,
        call: suspend () -> JsonObject,
    ): JsonObject? = try {
        call()
    } catch (missing: StrataApiException) {
        // A 404 with code "gone" counts as a legacy route and yields null; a 404 with code
        // "not_found" yields null only when tolerateUnknownRoute is set.
        val legacyRoute = missing.httpStatus == 404 && missing.code != CODE_NOT_FOUND
        val unknownRoute = tolerateUnknownRoute &&
            missing.httpStatus == 404 && missing.code == CODE_NOT_FOUND
        if (legacyRoute || unknownRoute) null else throw missing
    }

    companion object {
        const val CODE_NOT_FOUND = "not_found"

        /** Largest thumbnail body accepted, in bytes. */
        const val MAX_THUMB_DOWNLOAD = 1024 * 1024
    }
}
