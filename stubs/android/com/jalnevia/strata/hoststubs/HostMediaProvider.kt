/*
 * Media rows live in an in-memory SQLite table, so they are lost with the provider, while the
 * files themselves are real ones under external storage. Every insert, update, delete and write
 * close bumps one shared generation counter and notifies the file URI and the typed item URI on
 * both volume names. Unlike Android's MediaProvider, no code here checks ownership or permissions.
 */
package com.jalnevia.strata.hoststubs

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/**
 * Stand-in for Android's media provider (MediaStore, authority `media`), which Robolectric lacks.
 *
 * One table of items on the primary external volume (`external` and `external_primary` name the
 * same one), each a file at `<external storage>/RELATIVE_PATH/DISPLAY_NAME`, served under
 * `content://media/<volume>/{images/media, video/media, audio/media, downloads, file}[/<id>]`:
 * insert (creates the file, defaults the folder per collection, numbers a taken name `a (1).jpg`),
 * query with selection/args/sort, update (moves the file on a new RELATIVE_PATH or DISPLAY_NAME,
 * rereads SIZE and DATE_MODIFIED when IS_PENDING is set), delete (with the file), openFile in
 * any mode (a write refreshes SIZE, DATE_MODIFIED and GENERATION_MODIFIED on close), getType, and
 * the `create_delete_request` call behind MediaStore.createDeleteRequest: its PendingIntent,
 * once sent (the user's approval), deletes the requested items.
 */
class HostMediaProvider : HostSqlProvider(listOf(SCHEMA)) {
    private class Collection(val path: String, val where: String?, val mediaType: Int?, val folder: String)

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        COLLECTIONS.forEachIndexed { i, c ->
            addURI(MediaStore.AUTHORITY, "*/${c.path}", 2 * i)
            addURI(MediaStore.AUTHORITY, "*/${c.path}/#", 2 * i + 1)
        }
    }
    private var generation = 0L
    private var requests = 0

    override fun onCreate(): Boolean {
        super.onCreate()
        val approve = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val clip = intent.clipData ?: return
                for (i in 0 until clip.itemCount) delete(clip.getItemAt(i).uri, null, null)
            }
        }
        // Answered on a thread of its own, as the system's confirmation runs apart from the app's main thread.
        val thread = HandlerThread("media-delete-approval").apply { isDaemon = true; start() }
        context!!.registerReceiver(approve, IntentFilter(ACTION_APPROVE_DELETE), null, Handler(thread.looper), Context.RECEIVER_NOT_EXPORTED)
        return true
    }

    private fun match(uri: Uri): Int = matcher.match(uri).also { require(it >= 0) { "Unknown URI: $uri" } }

    private fun where(uri: Uri): Pair<String?, List<String>> {
        val code = match(uri)
        val collection = COLLECTIONS[code / 2]
        return if (code % 2 == 1) and(collection.where, "_id = ?") to listOf(uri.lastPathSegment!!)
        else collection.where to emptyList()
    }

    @Synchronized
    private fun nextGeneration() = ++generation

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, whereArgs) = where(uri)
        return select(TABLE, projection, where, whereArgs, selection, selectionArgs, sortOrder)
    }

    override fun getType(uri: Uri): String? = if (match(uri) % 2 == 0) null else item(uri, MediaColumns.MIME_TYPE)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val code = match(uri)
        require(code % 2 == 0) { "Insert into a collection, not $uri" }
        val collection = COLLECTIONS[code / 2]
        val v = ContentValues(values ?: ContentValues())
        // Any RELATIVE_PATH is accepted in any collection. Android's MediaProvider rejects a top
        // folder that the collection does not allow, such as Music/ for images.
        val folder = folder(v.getAsString(MediaColumns.RELATIVE_PATH)) ?: collection.folder
        val name = uniqueName(folder, v.getAsString(MediaColumns.DISPLAY_NAME) ?: System.currentTimeMillis().toString())
        val file = File(Environment.getExternalStorageDirectory(), folder + name)
        file.parentFile!!.mkdirs()
        file.createNewFile()
        placed(v, file, folder, name)
        val mime = v.getAsString(MediaColumns.MIME_TYPE) ?: HostProviders.mimeOf(name)
        val now = System.currentTimeMillis() / 1000
        val generation = nextGeneration()
        v.put(MediaColumns.MIME_TYPE, mime)
        // The collection's type wins over the MIME type, so a text/plain item inserted under
        // images/media is stored as an image. Android rejects a MIME type that does not fit the
        // collection.
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, collection.mediaType ?: mediaTypeOf(mime))
        v.put(MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        v.put(MediaColumns.SIZE, 0L)
        v.put(MediaColumns.DATE_ADDED, now)
        v.put(MediaColumns.DATE_MODIFIED, now)
        v.put(MediaColumns.GENERATION_ADDED, generation)
        v.put(MediaColumns.GENERATION_MODIFIED, generation)
        val id = db.insertOrThrow(TABLE, null, v)
        changed(id, v.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE))
        return uri.buildUpon().clearQuery().appendPath(id.toString()).build()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri)
        val found = rows(where, whereArgs, selection, selectionArgs)
        for (row in found) {
            val v = ContentValues(values ?: ContentValues())
            if (v.containsKey(MediaColumns.RELATIVE_PATH) || v.containsKey(MediaColumns.DISPLAY_NAME)) {
                val folder = folder(v.getAsString(MediaColumns.RELATIVE_PATH)) ?: row.folder
                var name = v.getAsString(MediaColumns.DISPLAY_NAME) ?: row.name
                if (folder + name != row.folder + row.name) {
                    name = uniqueName(folder, name)
                    val target = File(Environment.getExternalStorageDirectory(), folder + name)
                    target.parentFile!!.mkdirs()
                    File(row.data).renameTo(target)
                }
                placed(v, File(Environment.getExternalStorageDirectory(), folder + name), folder, name)
            }
            v.put(MediaColumns.GENERATION_MODIFIED, nextGeneration())
            db.update(TABLE, v, "_id = ?", arrayOf(row.id.toString()))
            if (v.containsKey(MediaColumns.IS_PENDING)) scan(row.id)
            changed(row.id, row.mediaType)
        }
        return found.size
    }

    /**
     * Every matched row is deleted with its file, whoever inserted it. Android throws a
     * RecoverableSecurityException for another app's items when the caller lacks write access to
     * them.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri)
        val found = rows(where, whereArgs, selection, selectionArgs)
        for (row in found) {
            File(row.data).delete()
            db.delete(TABLE, "_id = ?", arrayOf(row.id.toString()))
            changed(row.id, row.mediaType)
        }
        return found.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val data = if (match(uri) % 2 == 1) item(uri, MediaColumns.DATA) else null
        val fd = ParcelFileDescriptor.open(File(data ?: throw FileNotFoundException("No item at $uri")), ParcelFileDescriptor.parseMode(mode))
        if (mode == "r") return fd
        val id = uri.lastPathSegment!!.toLong()
        return object : ParcelFileDescriptor(fd) {
            override fun close() {
                super.close()
                scan(id)
            }
        }
    }

    /**
     * The PendingIntent is a broadcast that the receiver from onCreate answers by deleting at
     * once, with no prompt and no activity result. Android's starts a confirmation activity,
     * launched through startIntentSenderForResult.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != CREATE_DELETE_REQUEST_CALL) return super.call(method, arg, extras)
        val intent = Intent(ACTION_APPROVE_DELETE).setPackage(context!!.packageName)
        intent.clipData = extras?.getParcelable(EXTRA_CLIP_DATA, ClipData::class.java)
        val request = PendingIntent.getBroadcast(context, requests++, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(EXTRA_RESULT, request) }
    }

    private class Row(val id: Long, val data: String, val folder: String, val name: String, val mediaType: Int)

    private fun rows(where: String?, whereArgs: List<String>, selection: String?, selectionArgs: Array<String>?): List<Row> =
        select(TABLE, ROW_COLUMNS, where, whereArgs, selection, selectionArgs, null).use { c ->
            buildList { while (c.moveToNext()) add(Row(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4))) }
        }

    private fun item(uri: Uri, column: String): String? {
        val (where, whereArgs) = where(uri)
        return select(TABLE, arrayOf(column), where, whereArgs, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /** The file's length and time, read again as the media scanner does once a write ends. */
    private fun scan(id: Long) {
        val data = select(TABLE, arrayOf(MediaColumns.DATA), "_id = ?", listOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: return
        val file = File(data)
        db.update(TABLE, ContentValues().apply {
            put(MediaColumns.SIZE, file.length())
            put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(MediaColumns.GENERATION_MODIFIED, nextGeneration())
        }, "_id = ?", arrayOf(id.toString()))
    }

    private fun changed(id: Long, mediaType: Int?) {
        val typed = when (mediaType) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> "images/media"
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> "video/media"
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> "audio/media"
            else -> null
        }
        for (volume in listOf(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
            notifyChange(Uri.parse("content://${MediaStore.AUTHORITY}/$volume/file/$id"))
            typed?.let { notifyChange(Uri.parse("content://${MediaStore.AUTHORITY}/$volume/$it/$id")) }
        }
    }

    private fun uniqueName(folder: String, name: String): String {
        val dir = File(Environment.getExternalStorageDirectory(), folder)
        val base = name.substringBeforeLast('.')
        val extension = name.substring(base.length)
        var candidate = name
        var n = 1
        while (File(dir, candidate).exists()) candidate = "$base (${n++})$extension"
        return candidate
    }

    companion object {
        const val TABLE = "files"
        /** Intent action of the PendingIntent that createDeleteRequest answers with. */
        const val ACTION_APPROVE_DELETE = "com.jalnevia.strata.hoststubs.APPROVE_MEDIA_DELETE"
        private const val CREATE_DELETE_REQUEST_CALL = "create_delete_request"
        private const val EXTRA_CLIP_DATA = "clip_data"
        private const val EXTRA_RESULT = "result"

        private val COLLECTIONS = listOf(
            Collection("images/media", "media_type = 1", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "Pictures/"),
            Collection("video/media", "media_type = 3", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "Movies/"),
            Collection("audio/media", "media_type = 2", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "Music/"),
            Collection("downloads", "is_download = 1", null, "Download/"),
            Collection("file", null, null, "Download/"),
        )
        private val ROW_COLUMNS = arrayOf("_id", MediaColumns.DATA, MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME, "media_type")

        private val SCHEMA = """CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, volume_name TEXT,
            relative_path TEXT, _display_name TEXT, mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0,
            is_download INTEGER NOT NULL DEFAULT 0, _size INTEGER, date_added INTEGER, date_modified INTEGER,
            datetaken INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, is_favorite INTEGER NOT NULL DEFAULT 0,
            generation_added INTEGER, generation_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT,
            width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER)"""

        /** `DCIM/Camera` and `/DCIM/Camera/` both become `DCIM/Camera/`, as MediaStore stores RELATIVE_PATH. */
        private fun folder(path: String?): String? = path?.trim('/')?.takeIf { it.isNotEmpty() }?.plus("/")

        /**
         * Every MIME type other than image, video and audio becomes MEDIA_TYPE_NONE. Android's
         * provider also assigns playlist, subtitle and document types.
         */
        private fun mediaTypeOf(mime: String) = when {
            mime.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            mime.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
        }

        /** The columns that follow from where the file lies. */
        private fun placed(v: ContentValues, file: File, folder: String, name: String) {
            v.put(MediaColumns.DATA, file.path)
            v.put(MediaColumns.RELATIVE_PATH, folder)
            v.put(MediaColumns.DISPLAY_NAME, name)
            v.put(MediaColumns.BUCKET_ID, file.parent!!.lowercase(Locale.ROOT).hashCode())
            v.put(MediaColumns.BUCKET_DISPLAY_NAME, file.parentFile!!.name)
            v.put(MediaStore.Files.FileColumns.IS_DOWNLOAD, if (folder.startsWith("${Environment.DIRECTORY_DOWNLOADS}/")) 1 else 0)
        }
    }
}
