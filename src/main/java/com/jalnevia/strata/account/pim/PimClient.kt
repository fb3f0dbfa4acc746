/*
 * PimClient implements PimRemote over OkHttp and Gson: each method builds a request against the
 * base URL, runs it through call, and decodes the JSON answer into the PIM model types. Any
 * non-2xx answer, and any StrataApiException thrown while executing, becomes a PimHttpException
 * that keeps the etag and name from the error body, while other exceptions pass through unchanged.
 * Decoding is lenient: missing or wrongly typed fields fall back to defaults and malformed list
 * entries are skipped, but an answer that is not a JSON object, or that lacks a required token,
 * throws IOException. The client holds no mutable state beyond the fixed base URL, so calls need
 * no ordering.
 */
package com.jalnevia.strata.account.pim

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.data.ApiErrors
import com.jalnevia.strata.data.StrataApiException

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// ════════════════════════════════════════════════════════════════════════
//  The PIM web client
//
//      GET    pim/collections.runic
//      POST   pim/collections/create.runic
//      GET    pim/changes.runic            the changefeed
//      POST   pim/resources/get.runic      batch body fetch (<= 200 names)
//      GET    pim/resource.runic           one body, 404 = none here
//      PUT    pim/resource.runic           write, If-Match / If-None-Match
//      DELETE pim/resource.runic           delete, If-Match
//
//  A failed answer's body may carry the current etag and name; both are
//  kept on the thrown exception.
// ════════════════════════════════════════════════════════════════════════
class PimClient(
    private val client: OkHttpClient,
    baseUrl: String,
) : PimRemote {

    private val base = baseUrl.trimEnd('/') + "/"

    private fun url(path: String, vararg query: Pair<String, String?>): HttpUrl =
        (base + path).toHttpUrl().newBuilder().apply {
            // Null values are dropped, so an optional parameter such as since is left out rather
            // than sent empty; addQueryParameter does the percent-encoding.
            query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v) }
        }.build()

    /** Runs [request]; returns [read] on a 2xx, throws the typed error else. */
    private fun <T> call(request: Request, read: (Response) -> T): T {
        // A StrataApiException from execute is rethrown as the same PimHttpException a failed
        // answer would produce, so callers handle one typed error for HTTP failures.
        val response = try {
            client.newCall(request).execute()
        } catch (e: StrataApiException) {
            throw convert(e.httpStatus, e.code, e.message ?: "HTTP ${e.httpStatus}", e.body)
        }
        // use closes the response once read returns, so read must consume the body inside the
        // lambda and must not return the Response or its body stream.
        return response.use { resp ->
            if (!resp.isSuccessful) {
                val error = ApiErrors.fromResponse(resp)
                // When the parsed error carries no message, the text falls back to the status,
                // such as "HTTP 412".
                throw convert(error.httpStatus, error.code, error.message ?: "HTTP ${resp.code}", error.body)
            }
            read(resp)
        }
    }

    /**
     * The current etag is stripped with PimEtags.bare, so a body etag of "\"abc\"" and one of
     * "abc" end up the same on the exception.
     */
    private fun convert(status: Int, code: String?, message: String, body: JsonObject?): PimHttpException =
        PimHttpException(
            httpStatus = status,
            code = code,
            message = message,
            currentEtag = body?.text("etag")?.let { PimEtags.bare(it) },
            holderName = body?.text("name"),
        )

    private fun Response.json(): JsonObject {
        // A missing body reads as an empty string, which fails to parse, so it throws IOException
        // in the same way as a JSON array or a plain-text answer does.
        val text = body?.string() ?: ""
        return runCatching { JsonParser.parseString(text) }
            .getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IOException("The server sent no JSON object")
    }

    // ── collections ──────────────────────────────────────────────────────

    override fun collections(): List<PimCollection> {
        val request = Request.Builder().url(url("pim/collections.runic")).get().build()
        return call(request) { resp ->
            resp.json().array("collections").mapNotNull { it.obj()?.collection() }
        }
    }

    override fun createCollection(kind: String, displayName: String, color: String?): PimCollection {
        val body = JsonObject().apply {
            addProperty("kind", kind)
            addProperty("display_name", displayName)
            color?.let { addProperty("color", it) }
        }
        val request = Request.Builder()
            .url(url("pim/collections/create.runic"))
            .post(body.toString().toRequestBody(JSON))
            .build()
        return call(request) { resp ->
            resp.json().get("collection")?.obj()?.collection()
                ?: throw IOException("No collection in the answer")
        }
    }

    // ── changes ──────────────────────────────────────────────────────────

    override fun changes(collectionId: String, since: String?, limit: Int): PimChanges {
        val request = Request.Builder()
            .url(url("pim/changes.runic", "collection_id" to collectionId, "since" to since, "limit" to limit.toString()))
            .get().build()
        return call(request) { resp ->
            val root = resp.json()
            // Only sync_token is required; more defaults to false, and each change defaults to
            // type "upsert" and rev 0 when those fields are absent.
            PimChanges(
                syncToken = root.text("sync_token") ?: throw IOException("No sync_token in the answer"),
                more = root.get("more")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                changes = root.array("changes").mapNotNull { element ->
                    val item = element.obj() ?: return@mapNotNull null
                    // A change without a name cannot be applied, so it is dropped instead of
                    // failing the whole page.
                    val name = item.text("name") ?: return@mapNotNull null
                    PimChange(
                        type = item.text("type") ?: "upsert",
                        name = name,
                        uid = item.text("uid"),
                        rev = item.get("rev")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L,
                        etag = item.text("etag"),
                    )
                },
            )
        }
    }

    // ── bodies ───────────────────────────────────────────────────────────

    override fun fetch(collectionId: String, names: List<String>): PimFetch {
        // The check runs before any request is made, so 201 names throw IllegalArgumentException
        // and callers must split larger lists into batches of MAX_FETCH.
        require(names.size <= MAX_FETCH) { "At most 200 names per request" }
        val body = JsonObject().apply {
            addProperty("collection_id", collectionId)
            add("names", JsonArray().also { array -> names.forEach { array.add(it) } })
        }
        val request = Request.Builder()
            .url(url("pim/resources/get.runic"))
            .post(body.toString().toRequestBody(JSON))
            .build()
        return call(request) { resp ->
            val root = resp.json()
            PimFetch(
                resources = root.array("resources").mapNotNull { element ->
                    val item = element.obj() ?: return@mapNotNull null
                    val name = item.text("name") ?: return@mapNotNull null
                    val text = item.text("body") ?: return@mapNotNull null
                    // When the server sends no etag, one is derived from the body text with
                    // PimEtags.of, so a later If-Match sends that derived value.
                    PimResource(name, item.text("uid"), item.text("etag") ?: PimEtags.of(text), text)
                },
                missing = root.array("missing").mapNotNull { element ->
                    element.takeIf { it.isJsonPrimitive }?.asString
                },
            )
        }
    }

    override fun get(collectionId: String, name: String): PimResource? {
        val request = Request.Builder()
            .url(url("pim/resource.runic", "collection_id" to collectionId, "name" to name))
            .get().build()
        return try {
            call(request) { resp ->
                val text = resp.body?.bytes()?.decodeToString() ?: ""
                // The raw body has no JSON wrapper, so uid stays null and the etag comes from the
                // ETag header, or is derived from the text when that header is absent.
                PimResource(name, null, PimEtags.bare(resp.header("ETag")) ?: PimEtags.of(text), text)
            }
        } catch (e: PimHttpException) {
            if (e.isNotFound) null else throw e // 404 = no such body here, not an error
        }
    }

    override fun put(
        collectionId: String,
        name: String,
        body: String,
        contentType: String,
        ifMatch: String?,
        ifNoneMatch: Boolean,
    ): PimPutResult {
        val request = Request.Builder()
            .url(url("pim/resource.runic", "collection_id" to collectionId, "name" to name))
            .put(body.toByteArray().toRequestBody(contentType.toMediaType()))
            .apply {
                // If-None-Match is checked first, so when both a create-only write and an ifMatch
                // are asked for, only If-None-Match: * is sent and the write succeeds only if
                // nothing exists under that name.
                when {
                    ifNoneMatch -> header("If-None-Match", "*")
                    ifMatch != null -> header("If-Match", quote(ifMatch))
                }
            }
            .build()
        return call(request) { resp ->
            val root = resp.json()
            // created falls back to the status being 201; the name and etag the server returns win
            // over the ones sent, and the etag is taken from the JSON, then the ETag header, and
            // finally derived from the body that was written.
            PimPutResult(
                created = root.get("created")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: (resp.code == 201),
                name = root.text("name") ?: name,
                etag = root.text("etag") ?: PimEtags.bare(resp.header("ETag")) ?: PimEtags.of(body),
                syncToken = root.text("sync_token"),
            )
        }
    }

    override fun delete(collectionId: String, name: String, ifMatch: String?): String? {
        val request = Request.Builder()
            .url(url("pim/resource.runic", "collection_id" to collectionId, "name" to name))
            .delete()
            .apply { ifMatch?.let { header("If-Match", quote(it)) } }
            .build()
        // The answer must still be a JSON object even though only its optional sync_token is used;
        // an empty success body throws IOException.
        return call(request) { resp -> resp.json().text("sync_token") }
    }

    // ── decoding + helpers ───────────────────────────────────────────────

    private fun quote(etag: String): String = if (etag == "*") etag else "\"${PimEtags.bare(etag)}\""

    /**
     * An entry without collection_id or kind is skipped by the callers' mapNotNull; display_name
     * defaults to the id and count defaults to 0.
     */
    private fun JsonObject.collection(): PimCollection? {
        val id = text("collection_id") ?: return null
        val kind = text("kind") ?: return null
        return PimCollection(
            collectionId = id,
            kind = kind,
            displayName = text("display_name") ?: id,
            color = text("color"),
            description = text("description"),
            syncToken = text("sync_token"),
            count = get("count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
        )
    }

    /**
     * VCARD and CALENDAR are content types callers can pass to put, and MAX_FETCH is the limit
     * enforced in fetch.
     */
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        const val VCARD = "text/vcard; charset=utf-8"
        const val CALENDAR = "text/calendar; charset=utf-8"
        const val MAX_FETCH = 200
    }
}

/**
 * Any JSON primitive is returned as its string form, so a numeric etag of 5 reads as "5", while
 * JSON null, objects and arrays read as null.
 */
private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * A missing or non-array field yields an empty array, so the list decoders return empty lists
 * instead of throwing.
 */
private fun JsonObject.array(name: String): JsonArray = get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/**
 * Non-object elements map to null, which the mapNotNull callers then skip.
 */
private fun JsonElement.obj(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject
