package com.jalnevia.strata.backup

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.xml.parsers.DocumentBuilderFactory

import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink
import okio.Pipe
import okio.buffer

import org.w3c.dom.Element

/**
 * A repository stored on a WebDAV server, in the [ROOT_DIR] folder below the base URL.
 *
 * [writeAtomic] uploads to a temporary sibling and then `MOVE`s it into place, deleting the
 * temporary object if the move fails.
 *
 * Uploads from [openOutput] stream through a bounded pipe by default. With a [spoolDir]
 * configured and a known size hint that still leaves [SPOOL_MARGIN_BYTES] of free space,
 * [openOutput] instead spools to a temp file and `PUT`s it on close.
 *
 * [openRandom] learns the object's size from a one-byte range probe and serves each read
 * with its own ranged `GET`.
 *
 * Auth is HTTP Basic; `401`/`403` surface as a "refused the credentials" error, `507` as
 * "out of space", other statuses carry the HTTP code.
 */
class WebDavRepoStorage(
    baseUrl: String,
    private val username: String,
    private val password: String,
    private val client: OkHttpClient = defaultClient(),
    private val spoolDir: File? = null,
) : RepoStorage {

    /** The repo root: [ROOT_DIR] below the base URL. */
    private val root: HttpUrl =
        baseUrl.trim().trimEnd('/').toHttpUrl().newBuilder().addPathSegment(ROOT_DIR).build()

    /** Directories known to exist (created lazily, once per process; 405 counts as existing). */
    private val createdDirs = ConcurrentHashMap.newKeySet<String>()

    private val octet = "application/octet-stream".toMediaType()
    private val xml = "application/xml; charset=utf-8".toMediaType()

    override val description: String
        get() = root.newBuilder().username("").password("").build().toString()

    private fun url(path: String, trailingSlash: Boolean = false): HttpUrl {
        val builder = root.newBuilder()
        path.split('/').filter { it.isNotEmpty() }.forEach { segment -> builder.addPathSegment(segment) }
        if (trailingSlash) builder.addPathSegment("")
        return builder.build()
    }

    private fun request(url: HttpUrl): Request.Builder =
        Request.Builder().url(url).header("Authorization", Credentials.basic(username, password, Charsets.UTF_8))

    private fun execute(request: Request): Response = client.newCall(request).execute()

    private fun fail(response: Response, what: String): Nothing {
        val code = response.code
        response.close()
        throw when (code) {
            401, 403 -> WebDavException(code, "WebDAV refused the credentials ($what, HTTP $code)")
            507 -> WebDavException(code, "The WebDAV server is out of space ($what)")
            else -> WebDavException(code, "$what failed (HTTP $code)")
        }
    }

    override fun checkAvailable() {
        try {
            ensureDir("")
        } catch (e: WebDavException) {
            throw e
        } catch (e: IOException) {
            throw DestinationUnavailableException("Cannot reach $description: ${e.message}", e)
        }
    }

    override fun read(path: String): ByteArray? =
        execute(request(url(path)).get().build()).use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) fail(response, "GET $path")
            response.body?.bytes() ?: ByteArray(0)
        }

    /** Create [dir] and its missing parents; 405 counts as existing, 409 (missing parent) fails, redirects are accepted. */
    private fun ensureDir(dir: String) {
        val segments = dir.split('/').filter { it.isNotEmpty() }
        val prefixes = ArrayList<String>(segments.size + 1)
        prefixes.add("")
        for (i in 1..segments.size) prefixes.add(segments.subList(0, i).joinToString("/"))
        for (prefix in prefixes) {
            if (prefix in createdDirs) continue
            execute(request(url(prefix, trailingSlash = true)).method("MKCOL", null).build()).use { response ->
                when (response.code) {
                    201, 405 -> {}
                    409 -> throw WebDavException(409, "WebDAV could not create ${url(prefix)} (missing parent)")
                    // A redirect is treated as the directory being present.
                    301, 302 -> {}
                    else -> if (!response.isSuccessful) fail(response, "$prefix")
                }
            }
            createdDirs.add(prefix)
        }
    }

    override fun writeAtomic(path: String, data: ByteArray) {
        val folder = path.substringBeforeLast('/', "")
        ensureDir(folder)
        val name = path.substringAfterLast('/')
        val tempName = (if (folder.isEmpty()) "" else "$folder/") +
            "$name.tmp-" + RepoCrypto.randomBytes(4).joinToString("") { "%02x".format(it) }
        execute(request(url(tempName)).put(data.toRequestBody(octet)).build()).use { response ->
            if (!response.isSuccessful) fail(response, "PUT $path")
        }
        execute(
            request(url(tempName)).method("MOVE", null)
                .header("Destination", url(path).toString()).header("Overwrite", "T")
                .build(),
        ).use { response ->
            if (!response.isSuccessful) {
                runCatching { delete(tempName) }
                fail(response, "MOVE $path")
            }
        }
    }

    override fun exists(path: String): Boolean =
        execute(
            request(url(path)).method("PROPFIND", PROPFIND_BODY.toRequestBody(xml))
                .header("Depth", "0").build(),
        ).use { response ->
            when {
                response.code == 404 -> false
                response.code == 207 || response.isSuccessful -> true
                else -> fail(response, "PROPFIND $path")
            }
        }

    override fun list(dir: String): List<RepoFile> {
        val target = url(dir, trailingSlash = true)
        val text = execute(
            request(target).method("PROPFIND", PROPFIND_BODY.toRequestBody(xml))
                .header("Depth", "1").build(),
        ).use { response ->
            if (response.code == 404) return emptyList()
            if (response.code != 207 && !response.isSuccessful) fail(response, "PROPFIND $dir")
            response.body?.string().orEmpty()
        }
        return parseMultistatus(text, target.encodedPath)
    }

    override fun delete(path: String): Boolean =
        execute(request(url(path)).delete().build()).use { response ->
            when {
                response.code == 404 -> false
                response.isSuccessful -> true
                else -> fail(response, "DELETE $path")
            }
        }

    /** Upload [body] to [path]; a failed response is turned into a [WebDavException] by [fail]. */
    private fun put(path: String, body: RequestBody) {
        execute(request(url(path)).put(body).build()).use { response ->
            if (!response.isSuccessful) fail(response, "PUT $path")
        }
    }

    /**
     * The error for a failed `PUT` response, with the same kinds of messages [fail] produces,
     * returned as a value so the background upload in [streamingPut] can hand it over.
     */
    private fun putFailure(path: String, status: Int): WebDavException = when (status) {
        401, 403 -> WebDavException(status, "WebDAV refused the credentials (PUT $path, HTTP $status)")
        507 -> WebDavException(status, "The WebDAV server is out of space (PUT $path)")
        else -> WebDavException(status, "WebDAV PUT $path failed (HTTP $status)")
    }

    override fun openOutput(path: String, sizeHint: Long): OutputStream {
        ensureDir(path.substringBeforeLast('/', ""))
        val dir = spoolDir
        // Spool only when the size is known and enough free space remains; otherwise stream.
        if (dir == null || sizeHint < 0 || (!dir.isDirectory && !dir.mkdirs()) ||
            dir.usableSpace - sizeHint <= SPOOL_MARGIN_BYTES
        ) return streamingPut(path)
        val temp = File.createTempFile("put-", ".spool", dir)
        val spooled = FileOutputStream(temp)
        // The spooled file is uploaded on close and deleted afterwards, even if the upload fails.
        return object : BufferedOutputStream(spooled, 64 * 1024) {
            private var closed = false

            override fun close() {
                if (closed) return
                closed = true
                try {
                    super.close()
                    this@WebDavRepoStorage.put(path, temp.asRequestBody(octet))
                } finally {
                    temp.delete()
                }
            }
        }
    }

    /**
     * Upload [path] with a single `PUT` whose body is streamed from the returned stream
     * through a bounded [Pipe]; the request runs on a background thread and closing the
     * returned stream ends the body.
     *
     * A failed upload (an error status or a transport error) is reported from the next
     * `write`, or from `close()`, which waits for the request to finish.
     */
    private fun streamingPut(path: String): OutputStream {
        val pipe = Pipe(PUT_PIPE_BUFFER_BYTES)
        val body = object : RequestBody() {
            override fun contentType(): MediaType = octet
            override fun writeTo(sink: BufferedSink) { sink.writeAll(pipe.source) }
            override fun contentLength(): Long = -1
            override fun isOneShot(): Boolean = true
        }
        val done = CountDownLatch(1)
        val failure = arrayOfNulls<IOException>(1)
        val call = client.newCall(request(url(path)).put(body).build())
        Thread({
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) failure[0] = putFailure(path, response.code)
                }
            } catch (e: IOException) {
                failure[0] = e
            } finally {
                // Unblock a writer still pumping into a finished upload.
                runCatching { pipe.source.close() }
                done.countDown()
            }
        }, "strata-webdav-put").apply {
            isDaemon = true
        }.start()
        val down = pipe.sink.buffer().outputStream()
        return object : OutputStream() {
            private var closed = false

            // Wait for the upload to end and prefer its own failure over the pipe error it caused.
            private fun failed(e: IOException): IOException {
                done.await()
                return failure[0] ?: e
            }

            override fun write(b: Int) {
                try {
                    down.write(b)
                } catch (e: IOException) {
                    throw failed(e)
                }
            }

            override fun write(buf: ByteArray, off: Int, len: Int) {
                try {
                    down.write(buf, off, len)
                } catch (e: IOException) {
                    throw failed(e)
                }
            }

            override fun close() {
                if (closed) return
                closed = true
                try {
                    down.close() // closing the pipe's sink lets the uploader read the body to its end
                } catch (e: IOException) {
                    throw failed(e)
                }
                done.await()
                failure[0]?.let { throw it }
            }
        }
    }

    override fun move(from: String, to: String) {
        execute(
            request(url(from)).method("MOVE", null)
                .header("Destination", url(to).toString()).header("Overwrite", "T")
                .build(),
        ).use { response ->
            if (!response.isSuccessful) fail(response, "MOVE $to")
        }
    }

    override fun openInput(path: String): InputStream? {
        val response = execute(request(url(path)).get().build())
        if (response.code == 404) {
            response.close()
            return null
        }
        if (!response.isSuccessful) fail(response, "GET $path")
        val body = response.body
        if (body == null) {
            response.close()
            return ByteArrayInputStream(ByteArray(0))
        }
        return object : FilterInputStream(body.byteStream()) {
            override fun close() = response.close()
        }
    }

    /**
     * Probes the object with a one-byte range request. A non-`206` answer, or a
     * `Content-Range` without a readable total size, yields `null`; otherwise the total size
     * from `Content-Range` becomes the object's size.
     */
    override fun openRandom(path: String): RandomRead? =
        execute(request(url(path)).get().header("Range", "bytes=0-0").build()).use { probe ->
            if (probe.code != 206) return null
            val fileSize = probe.header("Content-Range")
                ?.substringAfterLast('/')
                ?.trim()
                ?.toLongOrNull()
                ?: return null
            object : RandomRead {
                override val size = fileSize

                /** Each call is a fresh ranged `GET` that must answer `206` with exactly [length] bytes. */
                override fun read(offset: Long, length: Int): ByteArray {
                    if (length == 0) return ByteArray(0)
                    val response = execute(
                        request(url(path)).get()
                            .header("Range", "bytes=$offset-${offset + length - 1L}").build(),
                    )
                    response.use {
                        if (response.code != 206) fail(response, "GET $path (range)")
                        val bytes = response.body?.bytes() ?: ByteArray(0)
                        // A range read must return exactly the requested length.
                        if (bytes.size != length)
                            throw IOException("WebDAV returned ${bytes.size} of $length bytes of $path")
                        return bytes
                    }
                }

                /** One ranged `GET` whose response is closed together with the returned stream. */
                override fun stream(offset: Long, length: Long): InputStream {
                    if (length == 0L) return ByteArrayInputStream(ByteArray(0))
                    val response = execute(
                        request(url(path)).get()
                            .header("Range", "bytes=$offset-${offset + length - 1L}").build(),
                    )
                    if (response.code != 206) fail(response, "GET $path (range)")
                    val body = response.body
                    if (body == null) {
                        response.close()
                        throw IOException("WebDAV sent no body for $path")
                    }
                    // The stream is bounded to the requested length.
                    return object : FilterInputStream(BoundedInputStream(body.byteStream(), length)) {
                        override fun close() = response.close()
                    }
                }

                override fun close() {}
            }
        }

    companion object {
        /** Folder below the base URL that holds the repository. */
        const val ROOT_DIR = "StrataBackup"

        /**
         * Free space that must remain on the spool directory after spooling an object of a
         * known size; otherwise the upload streams instead.
         */
        const val SPOOL_MARGIN_BYTES = 512L * 1024 * 1024
        /** Buffer size of the streaming upload pipe. */
        private const val PUT_PIPE_BUFFER_BYTES = 1024L * 1024

        private const val PROPFIND_BODY = """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>"""

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()

        private fun Element.child(localName: String): Element? =
            getElementsByTagNameNS("DAV:", localName).takeIf { it.length > 0 }?.item(0) as Element?

        private fun httpDate(text: String?): Long {
            if (text.isNullOrBlank()) return 0
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            return runCatching { format.parse(text.trim())?.time ?: 0L }.getOrDefault(0L)
        }

        /** Parse a Depth:1 PROPFIND 207 body into the directory's children (the parent itself is skipped via [selfPath]). */
        fun parseMultistatus(body: String, selfPath: String): List<RepoFile> {
            if (body.isBlank()) return emptyList()
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            // Refuse DOCTYPE declarations where the parser supports it.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            factory.isExpandEntityReferences = false
            val document = factory.newDocumentBuilder()
                .parse(ByteArrayInputStream(body.toByteArray(Charsets.UTF_8)))
            val responses = document.getElementsByTagNameNS("DAV:", "response")
            val normalizedSelf = selfPath.trimEnd('/')
            val result = ArrayList<RepoFile>(responses.length)
            for (index in 0 until responses.length) {
                val response = responses.item(index) as Element
                val hrefElement = response.child("href") ?: continue
                val href = (hrefElement.textContent ?: continue).trim()
                val path = runCatching { href.toHttpUrl().encodedPath }
                    .getOrDefault(href.substringBefore('?'))
                val trimmed = path.trimEnd('/')
                if (trimmed == normalizedSelf ||
                    URLDecoder.decode(trimmed, "UTF-8") == URLDecoder.decode(normalizedSelf, "UTF-8")
                ) continue
                val rawName = trimmed.substringAfterLast('/')
                val name = URLDecoder.decode(rawName.replace("+", "%2B"), "UTF-8")
                if (name.isEmpty()) continue
                val isDirectory = response.child("resourcetype")?.let { it.child("collection") != null }
                    ?: path.endsWith("/")
                val size = response.child("getcontentlength")?.textContent?.trim()?.toLongOrNull() ?: 0
                val modified = httpDate(response.child("getlastmodified")?.textContent)
                result.add(RepoFile(name, isDirectory, size, modified))
            }
            return result
        }

        /**
         * Connectivity and credential check for the setup screen: a Depth:0 PROPFIND on
         * [baseUrl] itself; a `401` is reported as wrong credentials.
         */
        fun probe(baseUrl: String, username: String, password: String, client: OkHttpClient = defaultClient()) {
            val url = baseUrl.trim().trimEnd('/').toHttpUrl().newBuilder().addPathSegment("").build()
            val request = Request.Builder().url(url)
                .header("Authorization", Credentials.basic(username, password, Charsets.UTF_8))
                .header("Depth", "0")
                .method("PROPFIND", PROPFIND_BODY.toRequestBody("application/xml; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.code != 207 && !response.isSuccessful) {
                    throw WebDavException(
                        response.code,
                        if (response.code == 401) "Wrong user name or app password"
                        else "WebDAV answered HTTP ${response.code}",
                    )
                }
            }
        }
    }
}
