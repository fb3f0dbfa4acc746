package com.jalnevia.strata.provider

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.jalnevia.strata.data.BlocksApi
import com.jalnevia.strata.data.ClientConfig
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.ClientPolicy
import com.jalnevia.strata.data.MeUser
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.StrataRepository
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import okhttp3.Dispatcher
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The provider's access to the drive for one signed-in account. MUST NEVER hold
 * a reference to a view or activity.
 *
 * A new instance is created for the next account after [reset] — see [current].
 */
class DriveAccess private constructor(
    val context: Context,
    val repository: StrataRepository,
    val session: SessionBundle,
) {
    /** Account identity for cache directory naming; never shared across accounts. */
    val accountKey: String = accountKey(session)

    /** Per-account cache directory. */
    private val cacheRoot = File(context.cacheDir, "strata_drive/$accountKey")

    /** Per-account files directory, separate from the evictable cache. */
    private val filesRoot = File(context.filesDir, "strata_drive/$accountKey")

    val blocks: BlocksApi by lazy {
        // Own dispatcher so block transfers get their own per-host request limit.
        val blockClient = repository.authedHttpClient().newBuilder()
            .dispatcher(Dispatcher().apply {
                maxRequestsPerHost = 8
            })
            .build()
        Retrofit.Builder()
            .baseUrl(session.baseUrl.trimEnd('/') + "/")
            .client(blockClient)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(BlocksApi::class.java)
    }

    val search: DriveSearchApi by lazy {
        Retrofit.Builder()
            .baseUrl(session.baseUrl.trimEnd('/') + "/")
            .client(repository.authedHttpClient())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(DriveSearchApi::class.java)
    }

    val blockCache: BlockCache by lazy {
        BlockCache(
            File(cacheRoot, "blocks"),
            File(filesRoot, "offline_blocks"),
            ClientPolicy.blockCacheBytes(clientConfig),
        )
    }

    val hydrator: BlockHydrator by lazy {
        BlockHydrator(blocks, blockCache, ClientPolicy.parallelism(clientConfig, isMetered(context)))
    }

    val assembled: AssembledFiles by lazy { AssembledFiles(File(cacheRoot, "open")) }

    val recents: RecentsStore by lazy { RecentsStore(File(filesRoot, "recents.json")) }

    val offline: OfflineIndex by lazy { OfflineIndex(File(filesRoot, "offline.json")) }

    /** File version ids Strata committed. */
    val ledger: UploadLedger by lazy { UploadLedger(File(filesRoot, "upload_versions.json")) }

    /** Read fresh on every access. */
    private val clientConfig: ClientConfig get() = ClientConfigStore.current(context)

    val listings = ConcurrentHashMap<String, CachedListing>()

    /** Last loaded account and when it was loaded. */
    @Volatile var account: MeUser? = null
    @Volatile var accountLoadedAt = 0L

    /** One per transfer. Concurrency is min(device cap, server policy). */
    fun uploader(): BlockUploader {
        val metered = isMetered(context)
        val parallelism = min(UploadPlanner.parallelism(metered), ClientPolicy.parallelism(clientConfig, metered))
        return BlockUploader(blocks, parallelism, maxBatchBytes = ClientPolicy.batchBytes(clientConfig).toLong())
    }

    /** Drops a listing so the next revisit reloads; its block downloads stay cached. */
    fun invalidate(path: String) { listings.remove(path) }

    /** A whole subtree moved or vanished; the caches are coarser than paths. */
    fun invalidateTree(path: String) {
        val doomed = listings.keys.filter { DocumentIds.rebase(it, path, path) != null }
        doomed.forEach(listings::remove)
        // The parent's listing changes as well, so it drops with the subtree.
        listings.remove(DocumentIds.parentPath(path))
    }

    companion object {
        @Volatile private var instance: DriveAccess? = null
        @Volatile private var signedOutChecked = false
        private val lock = Any()

        /**
         * The live drive for the signed-in account, or null when signed out.
         */
        fun current(context: Context): DriveAccess? {
            instance?.let { return it }
            if (signedOutChecked) return null
            synchronized(lock) {
                instance?.let { return it }
                if (signedOutChecked) return null
                val appContext = context.applicationContext
                val repository = StrataRepository(appContext)
                val session = repository.currentSession()
                if (session == null) {
                    signedOutChecked = true
                    return null
                }
                return DriveAccess(appContext, repository, session).also { instance = it }
            }
        }

        /** Forgets the current drive so the next [current] resolves the signed-in identity again. */
        fun reset() {
            synchronized(lock) {
                instance = null
                signedOutChecked = false
            }
        }

        /** Stable, filesystem-safe identity for one account. */
        fun accountKey(session: SessionBundle): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val input = session.baseUrl.trimEnd('/') + "" + (session.accountId ?: session.username)
            return ScdcChunker.hex(digest.digest(input.toByteArray())).take(16)
        }

        /** Whether the active network is metered; treated as metered when connectivity is unavailable. */
        fun isMetered(context: Context): Boolean {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return true
            return connectivity.isActiveNetworkMetered
        }
    }
}
