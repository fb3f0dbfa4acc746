package com.jalnevia.strata.ui.albums

import android.content.Context
import com.jalnevia.strata.backup.sets.PhotosSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The phone's photos and videos for the Albums tab, read from MediaStore the way the photo backup
 * reads them ([PhotosSource]); an album is the folder an item lies in.
 */
class PhoneMediaStore(context: Context) {
    private val app = context.applicationContext

    fun canRead(): Boolean = PhotosSource.hasPermission(app)

    fun permissions(): Array<String> = PhotosSource.requestPermissions()

    suspend fun all(): List<PhoneMedia> = withContext(Dispatchers.IO) {
        PhotosSource.query(app).map { item ->
            PhoneMedia(
                uri = item.uri.toString(),
                id = item.id,
                // The folder, with the volume for items off the primary one.
                bucketId = item.entryPath.substringBeforeLast('/', ""),
                bucketName = item.relativePath.trimEnd('/').substringAfterLast('/'),
                relativePath = item.relativePath.ifEmpty { null },
                name = item.displayName,
                mime = item.mime,
                size = item.size,
                width = item.width,
                height = item.height,
                durationMs = item.durationMs,
                takenAtMs = item.dateTaken ?: (item.dateModified * 1000),
            )
        }
    }
}
