package com.jalnevia.strata.ui.photos

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.FreedIndex
import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.backup.KeepSpaceFree
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.TimelineItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Process-wide record of which photos were freed from this phone, so that
 * every screen answers the same question the same way through [match].
 */
object FreedState {

    /**
     * The freed photos that are still freed, as found by [refresh] — see
     * [FreedPhotos.stillFreed]. Read individual photos through [match].
     */
    val freed: LiveData<Map<String, FreedItem>>
        get() = data
    /**
     * Starts as an empty map rather than null, so readers see "nothing freed" before the first
     * refresh.
     */
    private val data = MutableLiveData<Map<String, FreedItem>>(emptyMap())

    /**
     * This device's id, published beside [freed]. Empty until the first
     * [refresh] or [set].
     */
    @Volatile
    private var deviceId: String = ""

    /** Main-thread scope that outlives any single screen. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Replaces the freed map and this device's id. */
    fun set(freed: Map<String, FreedItem>, thisDevice: String) {
        // The id is set before the map so an observer woken by the new map already matches against
        // the new id. Setting the value needs the main thread.
        deviceId = thisDevice
        data.value = freed
    }

    /**
     * Re-reads the freed index and this device's id, and publishes them.
     * Any failure publishes an empty map and an empty id.
     */
    suspend fun refresh(context: Context) {
        val app = context.applicationContext
        val (freed, myDeviceId) = withContext(Dispatchers.IO) {
            runCatching {
                val index = FreedIndex(app)
                // The index says what was freed; MediaStore says what the phone
                // holds now. Both go into deciding what is still freed.
                val indexed = try { index.all() } finally { index.close() }
                val on = onPhone(app, indexed)
                FreedPhotos.stillFreed(indexed, on) to BackupConfigStore(app).deviceId()
            }.getOrElse { emptyMap<String, FreedItem>() to "" }
        }
        // This runs back on the caller's dispatcher, which must be the main thread for the
        // LiveData value to be set.
        deviceId = myDeviceId
        data.value = freed
    }

    /** The freed entry for `item`, if it is one, judged against this device's id. */
    fun match(item: TimelineItem): FreedItem? =
        FreedPhotos.match(item, data.value.orEmpty(), deviceId)

    /**
     * Brings these [items] back onto the phone, refreshes the freed state,
     * and returns what happened as a [KeepResult].
     */
    suspend fun keepOnPhone(context: Context, items: List<FreedItem>): KeepResult {
        val app = context.applicationContext
        val result = withContext(Dispatchers.IO) {
            try {
                // A null tool means signed out. Nothing is attempted and the state is still
                // refreshed below.
                val keep = KeepSpaceFree(app).tool() ?: return@withContext KeepResult.SignedOut
                val connectivity = app.getSystemService(ConnectivityManager::class.java)
                // An unknown connection counts as metered.
                val metered = connectivity?.isActiveNetworkMetered ?: true
                val parallel = ClientPolicy.parallelism(ClientConfigStore.current(app), metered)
                val (restored, rest) = keep.bringBack(items, parallel)
                // This is checked before restored == 0, so a restore where nothing fitted reports
                // NoRoom rather than Failed.
                if (rest.isNotEmpty()) {
                    // Some did not fit: report how many came back and the bytes left over.
                    KeepResult.NoRoom(restored, rest.sumOf { it.entry.size })
                } else if (restored == 0) {
                    KeepResult.Failed
                } else {
                    // A folder is named only for a single item. Several items get the plural
                    // message.
                    val folder = items.singleOrNull()?.let(FreedPhotos::folderOf)
                    KeepResult.Back(restored, folder = folder)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled restore is not reported as Failed.
                throw e
            } catch (_: Exception) {
                KeepResult.Failed
            }
        }
        // Refreshes after every outcome, since a partial restore still changes what is freed.
        refresh(app)
        return result
    }

    /**
     * The files this phone holds in the folders of the freed [items], as
     * relative path + display name from MediaStore. Empty below API 29.
     */
    private fun onPhone(context: Context, items: List<FreedItem>): Set<String> {
        // Below API 29, RELATIVE_PATH cannot be queried, so nothing counts as on the phone.
        if (items.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptySet()
        val result = HashSet<String>()
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
        // One query per distinct folder, written the way RELATIVE_PATH stores it.
        for (folder in items.map { it.entry.path.substringBeforeLast('/', "") + "/" }.toSet()) {
            val args = arrayOf(folder)
            // A failed folder query is skipped, so the other folders still count.
            runCatching {
                context.contentResolver.query(collection, projection, "${MediaStore.MediaColumns.RELATIVE_PATH}=?", args, null)
                    ?.use { c ->
                        while (c.moveToNext()) result += (c.getString(0) ?: "") + (c.getString(1) ?: "")
                    }
            }
        }
        // Entries look like "DCIM/Camera/a.jpg" for path "DCIM/Camera/a.jpg".
        return result
    }
}
