/*
 * Lists the device's photos and videos from MediaStore as backup items and opens each item's
 * content only when it is read. items() takes one of two paths. With cursors it asks only for rows
 * newer than each volume's cursor; without them it pages through every image and video row. It
 * records the facts of every queried row in seen, then drops rows matched by the skip prefixes or
 * lying outside the chosen folders. Each remaining row becomes a SourceItem carrying MediaStore
 * metadata in attrs. The companion holds the permission checks, the windowed paging, the cursor
 * reads and the path fallbacks for API levels below 29.
 */
package com.jalnevia.strata.backup.sets

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.BackupSource
import com.jalnevia.strata.backup.MediaAccess
import com.jalnevia.strata.backup.MediaAccessLevel
import com.jalnevia.strata.backup.MediaAttrs
import com.jalnevia.strata.backup.MediaDeltaPlanner
import com.jalnevia.strata.backup.MediaFacts
import com.jalnevia.strata.backup.MediaFolders
import com.jalnevia.strata.backup.SourceItem
import com.jalnevia.strata.backup.VolumeCursor
import com.jalnevia.strata.backup.WhatsAppPreset
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Backs up photos and videos from MediaStore. */
class PhotosSource(
    private val context: Context,
    private val skipPrefixes: List<String> = emptyList(),
    private val folders: List<String>? = null,
    private val cursors: Map<String, VolumeCursor>? = null,
    private val thumbnails: MediaThumbnails? = null,
) : BackupSource {
    /**
     * Every SourceItem built here carries this set name.
     */
    override val set = "photos"

    @Volatile
    var seen: List<MediaFacts> = emptyList()
        private set

    override suspend fun items(): List<SourceItem> = withContext(Dispatchers.IO) {
        // Worked out once per items() call and captured by every opener below, so granting the
        // permission later affects only the next listing.
        val keepLocation = Build.VERSION.SDK_INT >= 29 &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_MEDIA_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        // When cursors are present, the rows come only from the delta query; a null cursors map
        // means a full listing of images then videos on the default external URI.
        val queried = cursors?.let { queryNewer(context, it) } ?: query(context)
        seen = queried.map(MediaItem::facts)
        // A row with a known volume other than the primary and generic external volumes skips the
        // WhatsApp prefix check. For example, a row on a removable volume is kept even if its path
        // matches a skip prefix. A row on the primary volume, or with no volume (below 29), is
        // dropped when skipsPhoto matches.
        queried
            .filter {
                (
                    it.volume != null &&
                        it.volume != MediaStore.VOLUME_EXTERNAL_PRIMARY &&
                        it.volume != MediaStore.VOLUME_EXTERNAL
                    ) ||
                    !WhatsAppPreset.skipsPhoto(it.relativePath, skipPrefixes)
            }
            .filter { MediaFolders.includes(it.relativePath, folders) }
            .map { item ->
                SourceItem(
                    set = set,
                    path = item.entryPath,
                    size = item.size,
                    mtime = item.dateModified.toDouble(),
                    fileId = item.fileId,
                    mime = item.mime,
                    attrs = JsonObject().also { o ->
                        o.addProperty("media_id", item.id)
                        o.addProperty("relative_path", item.relativePath)
                        item.dateTaken?.let { o.addProperty("date_taken", it) }
                        o.addProperty("is_favorite", item.isFavorite)
                        o.addProperty("collection", item.collection)
                        // The raw MediaStore volume name, when known.
                        item.volume?.let { o.addProperty("volume", it) }
                        // Adds the width, height, orientation and duration fields, which may be
                        // null or zero depending on the collection.
                        MediaAttrs.base(o, item.width, item.height, item.orientation, item.durationMs)
                    },
                    thumbnail = thumbnails?.let { t -> suspend { t.make(item) } },
                ) {
                    // requireOriginal keeps the location metadata; it is gated by
                    // ACCESS_MEDIA_LOCATION. When the original can't be opened, fall back to the
                    // ordinary stream.
                    val uri = if (keepLocation) {
                        // The requireOriginal URI asks for the unredacted file, so its location
                        // metadata stays in place; it is used only when keepLocation is true.
                        MediaStore.setRequireOriginal(item.uri)
                    } else {
                        item.uri
                    }
                    // A null stream from the resolver becomes FileNotFoundException, so callers
                    // see a failure instead of an empty item.
                    try {
                        context.contentResolver.openInputStream(uri)
                            ?: throw java.io.FileNotFoundException(
                                "MediaStore returned no stream for ${item.displayName}",
                            )
                    } catch (e: UnsupportedOperationException) {
                        // If the provider rejects the requireOriginal URI, the plain URI is tried
                        // once more.
                        context.contentResolver.openInputStream(item.uri)
                            ?: throw java.io.FileNotFoundException(item.displayName)
                    } catch (e: SecurityException) {
                        // A SecurityException on the plain URI is rethrown, since retrying the
                        // same URI would fail the same way. Only a requireOriginal attempt gets
                        // the fallback.
                        if (uri == item.uri) {
                            throw e
                        }
                        context.contentResolver.openInputStream(item.uri)
                            ?: throw java.io.FileNotFoundException(item.displayName)
                    }
                }
            }
    }

    companion object {
        /** Page size for MediaStore queries. */
        const val WINDOW = 2_000

        /**
         * Grants all full-read permissions for the running API level. On 34 and later, the
         * user-selected visual grant on its own also counts as permission.
         */
        fun hasPermission(context: Context): Boolean = permissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        } || (
            Build.VERSION.SDK_INT >= 34 &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                ) == PackageManager.PERMISSION_GRANTED
            )

        /**
         * On API 33 and later, images and video each need their own permission; before that, a
         * single storage read permission covers both.
         */
        fun permissions(): Array<String> = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        /**
         * The permissions to request. The selected-photos grant is only classified in [access],
         * never requested.
         */
        fun requestPermissions(): Array<String> =
            MediaAccess.photoPermissions(Build.VERSION.SDK_INT).toTypedArray()

        /**
         * Builds a map from each photo permission, plus the user-selected grant, to whether it is
         * held, and lets MediaAccess.classify turn that map into a level. The user-selected entry
         * is checked on every API level.
         */
        fun access(context: Context): MediaAccessLevel = MediaAccess.classify(
            Build.VERSION.SDK_INT,
            (
                MediaAccess.photoPermissions(Build.VERSION.SDK_INT) +
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                ).associateWith {
                ContextCompat.checkSelfPermission(context, it) ==
                    PackageManager.PERMISSION_GRANTED
            },
        )

        /**
         * Images come first, then videos, and each collection is paged fully. The result is
         * therefore ordered by collection, then by ascending _id.
         */
        fun query(context: Context): List<MediaItem> =
            queryWindowed(context, COLLECTION_IMAGES) + queryWindowed(context, COLLECTION_VIDEO)

        const val COLLECTION_IMAGES = "images"
        const val COLLECTION_VIDEO = "video"
        const val COLUMN_WIDTH = "width"
        const val COLUMN_HEIGHT = "height"
        const val COLUMN_ORIENTATION = "orientation"
        const val COLUMN_DURATION = "duration"

        /** Queries the items newer than [cursors], per volume and collection. */
        fun queryNewer(context: Context, cursors: Map<String, VolumeCursor>): List<MediaItem> {
            val sdk = Build.VERSION.SDK_INT
            val out = mutableListOf<MediaItem>()
            for (volume in volumes(context)) {
                // Below 29, volumes() returns only the generic external name. It is renamed to the
                // primary volume so cursor lookups use the same key that latestCursors stores, and
                // the default collection URI is queried.
                val volume = if (sdk < 29) MediaStore.VOLUME_EXTERNAL_PRIMARY else volume
                // A null result means there is no usable cursor for this volume, so the whole
                // collection is paged instead of delta-queried.
                val delta = MediaDeltaPlanner.selection(sdk, cursors[volume])
                for (collection in listOf(COLLECTION_IMAGES, COLLECTION_VIDEO)) {
                    val uri = if (sdk >= 29) collectionUri(collection, volume) else collectionUri(collection)
                    val queried = if (delta == null) {
                        queryWindowed(context, collection, uri)
                    } else {
                        queryCollection(
                            context,
                            collection,
                            delta.clause,
                            arrayOf(delta.threshold.toString()),
                            uri,
                        )
                    }
                    // The planner filters the queried facts a second time against the cursors.
                    // Only rows whose facts appear in the returned set survive, matched through
                    // MediaFacts equality.
                    val seen = MediaDeltaPlanner.select(
                        sdk,
                        cursors,
                        queried.map(MediaItem::facts),
                    ).toHashSet()
                    out.addAll(queried.filter { it.facts in seen })
                }
            }
            return out
        }

        /** Reads the newest cursor of each volume and collection. */
        fun latestCursors(context: Context): Map<String, VolumeCursor> {
            val sdk = Build.VERSION.SDK_INT
            // The sort column matches what the planner uses as its cursor, so the first row of a
            // descending query is the newest by that measure.
            val generation = if (MediaDeltaPlanner.usesGeneration(sdk)) {
                MediaStore.MediaColumns.GENERATION_MODIFIED
            } else {
                MediaStore.MediaColumns.DATE_MODIFIED
            }
            val latest = mutableListOf<MediaFacts>()
            for (mediaVolume in volumes(context)) {
                val volume = if (sdk < 29) MediaStore.VOLUME_EXTERNAL_PRIMARY else mediaVolume
                for (collection in listOf(COLLECTION_IMAGES, COLLECTION_VIDEO)) {
                    val uri = if (sdk >= 29) collectionUri(collection, mediaVolume) else collectionUri(collection)
                    val projection = buildList {
                        add(MediaStore.MediaColumns.DATE_MODIFIED)
                        if (MediaDeltaPlanner.usesGeneration(sdk)) {
                            add(MediaStore.MediaColumns.GENERATION_MODIFIED)
                        }
                    }
                    // A collection with no rows, or a null cursor from the resolver, adds no fact
                    // for that volume and collection.
                    context.contentResolver.query(
                        uri,
                        projection.toTypedArray(),
                        null,
                        null,
                        "$generation DESC",
                    )?.use { c ->
                        if (c.moveToFirst()) {
                            // Without a generation column, columnCount is 1 and generation stays
                            // null, so only the modified time is recorded.
                            val generation = if (c.columnCount > 1 && !c.isNull(1)) c.getLong(1) else null
                            latest += MediaFacts(volume, generation, c.getLong(0))
                        }
                    }
                }
            }
            // Advancing from an empty map builds fresh cursors from only the newest facts gathered
            // above.
            return MediaDeltaPlanner.advance(emptyMap(), latest)
        }

        /**
         * Pages through the collection by `_id`, [WINDOW] rows per query; the last id of each
         * page starts the next one.
         */
        fun queryWindowed(
            context: Context,
            collection: String,
            uri: Uri = collectionUri(collection),
        ): List<MediaItem> {
            val out = mutableListOf<MediaItem>()
            // Starting at -1 makes the first page begin before any real _id.
            var after = -1L
            while (true) {
                val window = queryCollection(
                    context, collection, "${MediaStore.MediaColumns._ID} > ?",
                    arrayOf(after.toString()), uri, WINDOW,
                )
                out.addAll(window)
                // A short page ends the loop. For 4,500 rows the pages hold 2,000, 2,000 and 500
                // rows. For exactly 4,000 rows, a third query returns 0 rows and ends it.
                if (window.size < WINDOW) {
                    return out
                }
                // The next page asks for ids above the last one seen, which depends on
                // queryCollection sorting by _id ascending.
                after = window.last().id
            }
        }

        fun queryCollection(
            context: Context,
            collection: String,
            selection: String? = null,
            args: Array<String>? = null,
            uri: Uri = collectionUri(collection),
            limit: Int? = null,
        ): List<MediaItem> {
            val sdk = Build.VERSION.SDK_INT
            val hasRelPath = sdk >= 29
            val hasGeneration = sdk >= 30
            val cols = buildList {
                add(MediaStore.MediaColumns._ID)
                add(MediaStore.MediaColumns.DISPLAY_NAME)
                add(MediaStore.MediaColumns.SIZE)
                add(MediaStore.MediaColumns.DATE_MODIFIED)
                add(MediaStore.MediaColumns.MIME_TYPE)
                add(MediaStore.MediaColumns.DATE_TAKEN)
                // RELATIVE_PATH and VOLUME_NAME exist only from 29. Earlier rows project the full
                // file path, which legacyRelativePath turns into a relative one.
                if (hasRelPath) {
                    add(MediaStore.MediaColumns.RELATIVE_PATH)
                    add(MediaStore.MediaColumns.VOLUME_NAME)
                } else {
                    add(MediaStore.MediaColumns.DATA) // no relative path before 29, only the file path
                }
                // IS_FAVORITE and GENERATION_MODIFIED are projected only from API 30; below that,
                // isFavorite is false and generation is null.
                if (hasGeneration) {
                    add(MediaStore.Files.FileColumns.IS_FAVORITE)
                    add(MediaStore.MediaColumns.GENERATION_MODIFIED)
                }
                addAll(mediaFactColumns(collection))
            }

            // On 29 and later, rows still pending are excluded. The caller's selection is wrapped
            // in parentheses so any OR inside it cannot bind across the added AND.
            val whereClauses = buildList {
                if (hasRelPath) {
                    add("${MediaStore.MediaColumns.IS_PENDING} = 0")
                }
                if (selection != null) {
                    add("($selection)")
                }
            }
            // With no clauses, the selection is passed as null rather than an empty string.
            val where = whereClauses.joinToString(" AND ").takeIf { it.isNotEmpty() }
            val out = mutableListOf<MediaItem>()
            context.contentResolver.query(uri, cols.toTypedArray(), where, args, "${MediaStore.MediaColumns._ID} ASC")
                ?.use { c ->
                    val iId = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val iSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    val iMtime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                    val iMime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                    val iTaken = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                    val iRel = if (hasRelPath) c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) else -1
                    val iVolume = if (hasRelPath) c.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME) else -1
                    val iData = if (hasRelPath) -1 else c.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val iFavorite = if (hasGeneration) c.getColumnIndex(MediaStore.Files.FileColumns.IS_FAVORITE) else -1
                    val iGeneration = if (hasGeneration) {
                        c.getColumnIndex(MediaStore.MediaColumns.GENERATION_MODIFIED)
                    } else {
                        -1
                    }
                    val iWidth = c.getColumnIndex(COLUMN_WIDTH)
                    val iHeight = c.getColumnIndex(COLUMN_HEIGHT)
                    val iOrientation = c.getColumnIndex(COLUMN_ORIENTATION)
                    val iDuration = c.getColumnIndex(COLUMN_DURATION)
                    // The limit is checked before moveToNext, so the cursor stops after exactly
                    // limit rows and the next window resumes from the last id.
                    while ((limit == null || out.size < limit) && c.moveToNext()) {
                        val id = c.getLong(iId)
                        val data = if (iData < 0) null else c.getString(iData)
                        // Name fallback: a null name with path /storage/emulated/0/DCIM/a.jpg
                        // gives "a.jpg"; with no path either, id 42 gives "media_42".
                        val displayName = c.getString(iName) ?: data?.substringAfterLast('/') ?: "media_$id"
                        val relativePath = if (iRel >= 0) c.getString(iRel).orEmpty() else legacyRelativePath(data)
                        out += MediaItem(
                            id = id, collection = collection,
                            uri = ContentUris.withAppendedId(uri, id),
                            displayName = displayName, relativePath = relativePath,
                            volume = if (iVolume < 0) null else c.getString(iVolume),
                            size = c.getLong(iSize),
                            dateModified = c.getLong(iMtime),
                            dateTaken = if (iTaken >= 0 && !c.isNull(iTaken)) c.getLong(iTaken) else null,
                            mime = c.getString(iMime),
                            isFavorite = iFavorite >= 0 && c.getInt(iFavorite) != 0,
                            generation = if (iGeneration >= 0 && !c.isNull(iGeneration)) {
                                c.getLong(iGeneration)
                            } else {
                                null
                            },
                            width = c.positiveInt(iWidth),
                            height = c.positiveInt(iHeight),
                            orientation = if (iOrientation < 0 || c.isNull(iOrientation)) {
                                0
                            } else {
                                c.getInt(iOrientation)
                            },
                            durationMs = if (iDuration < 0 || c.isNull(iDuration)) {
                                null
                            } else {
                                // A zero or negative duration is stored as null, the same as a
                                // missing one.
                                c.getLong(iDuration).takeIf { it > 0 }
                            },
                        )
                    }
                }
            return out
        }

        /**
         * Videos get the duration column and images get the orientation column; both get width and
         * height.
         */
        fun mediaFactColumns(collection: String): List<String> = if (collection == COLLECTION_VIDEO) {
            listOf(COLUMN_WIDTH, COLUMN_HEIGHT, COLUMN_DURATION)
        } else {
            listOf(COLUMN_WIDTH, COLUMN_HEIGHT, COLUMN_ORIENTATION)
        }

        /**
         * Returns null for a missing column, a null value, or any value of 0 or less, so unknown
         * dimensions are never stored as 0.
         */
        private fun Cursor.positiveInt(index: Int): Int? =
            if (index < 0 || isNull(index)) null else getInt(index).takeIf { it > 0 }

        /** Derives an Android 10+ style relative path from a legacy `_data` file path. */
        fun legacyRelativePath(data: String?): String = data
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
            ?.parent
            ?.let { parent ->
                val root = Environment.getExternalStorageDirectory()?.absolutePath
                // Example: with root /storage/emulated/0, the path
                // /storage/emulated/0/DCIM/Camera/a.jpg gives "DCIM/Camera/". The path
                // /storage/CARD/Pictures/x.jpg drops the volume segment and gives "Pictures/". A
                // file directly in a root gives "". A null or blank path also gives "".
                when {
                    root != null && parent.startsWith(root) -> parent.removePrefix(root)
                    parent.startsWith("/storage/") -> parent.removePrefix("/storage/").substringAfter('/', "")
                    else -> parent
                }.trim('/').takeIf(String::isNotEmpty)?.plus("/").orEmpty()
            }
            .orEmpty()

        /**
         * This overload returns the default external URI; queryNewer uses it below 29, and query()
         * and queryWindowed use it by default.
         */
        fun collectionUri(collection: String): Uri = if (collection == COLLECTION_VIDEO) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        /**
         * This overload targets one named volume, so rows and their item URIs stay scoped to that
         * volume.
         */
        fun collectionUri(collection: String, volume: String): Uri = if (collection == COLLECTION_VIDEO) {
            MediaStore.Video.Media.getContentUri(volume)
        } else {
            MediaStore.Images.Media.getContentUri(volume)
        }

        /**
         * If listing the volumes throws, the primary volume alone is used. Below 29 the single
         * generic external name is returned, which queryNewer and latestCursors then rename to
         * primary.
         */
        fun volumes(context: Context): List<String> = if (Build.VERSION.SDK_INT >= 29) {
            runCatching {
                MediaStore.getExternalVolumeNames(context).toList()
            }.getOrDefault(listOf(MediaStore.VOLUME_EXTERNAL_PRIMARY))
        } else {
            listOf(MediaStore.VOLUME_EXTERNAL)
        }
    }
}
