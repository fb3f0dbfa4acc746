package com.jalnevia.strata.backup

import android.content.Context
import android.net.Uri
import com.jalnevia.strata.backup.formats.FormatRepository
import com.jalnevia.strata.data.StrataRepository
import java.io.File

/**
 * Builds [BackupDestination]s from saved configs, wired with the unlocked key material.
 * Also exposes a destination's **repository storage** ([storage]) and opens
 * common-format destinations directly as a [FormatRepository] ([reader]).
 *
 * [create] takes an optional [passphrase] and, when adding a destination, [createWith].
 * This is the glue that picks a backend by the config's kind.
 */
class DestinationFactory(private val context: Context) {

    /**
     * Keeps the application context, so the factory and the destinations it builds never hold on
     * to an Activity.
     */
    private val app = context.applicationContext
    /**
     * BackupSecrets is only built on first use, so constructing a factory does not touch stored
     * secrets.
     */
    private val secrets by lazy { BackupSecrets(app) }

    /** Local cache directory of a destination. */
    fun cacheDir(config: DestinationConfig) =
        File(app.filesDir, "backup/repo-cache/${config.id}")

    @Throws(DestinationUnavailableException::class)
    fun create(
        config: DestinationConfig,
        passphrase: String? = null,
        createWith: RepoCreateOptions? = null,
    ): BackupDestination {
        // Read for every kind, although only the repository-backed kinds use the resulting access.
        val repoKeys = secrets.repoKeys(config.id)
        // Keys and salt that RepoAccess hands back are stored under this destination's id.
        val access = RepoAccess(passphrase, repoKeys, createWith) { keys, salt ->
            secrets.setRepoKeys(config.id, keys, salt)
        }
        // Only a missing WebDAV password raises DestinationUnavailableException. A missing tree or
        // URL, or an unknown kind, raises IllegalStateException instead. A missing WebDAV user
        // becomes an empty name.
        return when (config.kind) {
            "saf" -> SafRepositoryDestination(
                context = app,
                treeUri = Uri.parse(
                    config.treeUri ?: error("folder destination without a tree")),
                label = config.label,
                cacheDir = cacheDir(config),
                access = access,
                retention = config.retention,
            )
            "webdav" -> WebDavRepositoryDestination(
                url = config.webdavUrl ?: error("WebDAV destination without a URL"),
                username = config.webdavUser.orEmpty(),
                password = secrets.webdavPassword(config.id)
                    ?: throw DestinationUnavailableException(
                        "The WebDAV password is missing; edit the destination"),
                cacheDir = cacheDir(config),
                access = access,
                retention = config.retention,
            )
            "strata" -> StrataDestination(
                api = StrataRepository(app).blocksApi(),
                description = config.label,
            )
            else -> error("unknown destination kind ${config.kind}")
        }
    }

    /**
     * A [RepoStorage] for a common-format destination — the layer under a
     * [FormatRepository]. Uses the destination's folder or WebDAV endpoint directly.
     */
    fun storage(config: DestinationConfig): RepoStorage = when (config.kind) {
        "saf" -> SafRepoStorage(
            context = app,
            treeUri = Uri.parse(
                config.treeUri ?: error("folder destination without a tree")),
            label = config.label,
        )
        "webdav" -> WebDavRepoStorage(
            baseUrl = config.webdavUrl ?: error("WebDAV destination without a URL"),
            username = config.webdavUser.orEmpty(),
            password = secrets.webdavPassword(config.id)
                ?: throw DestinationUnavailableException(
                    "The WebDAV password is missing; edit the destination"),
            client = WebDavRepoStorage.defaultClient(),
            spoolDir = File(cacheDir(config), "spool"),
        )
        else -> error("${config.kind} has no repository storage")
    }

    /**
     * A common [FormatRepository] over the destination's storage, keyed with its
     * [DestinationConfig.effectiveFormat]. Fails fast on a destination that uses the
     * Strata format.
     */
    fun formatRepository(config: DestinationConfig): FormatRepository {
        // Throws IllegalArgumentException. reader checks isCommonFormat first, so it never reaches
        // this.
        require(config.isCommonFormat) { "${config.label} uses the Strata format" }
        // Shares the destination's cache directory, which also holds the WebDAV spool directory.
        return FormatRepository(
            storage = storage(config),
            format = config.effectiveFormat,
            cacheDir = cacheDir(config),
            retention = config.retention,
        )
    }

    /**
     * A [SnapshotReader] for a destination's history. A common-format destination opens
     * directly through its [FormatRepository]; a Strata destination goes through [create].
     */
    @Throws(DestinationUnavailableException::class)
    fun reader(config: DestinationConfig, passphrase: String? = null): SnapshotReader =
        if (config.isCommonFormat) formatRepository(config)
        else create(config, passphrase)

    /** Purge everything local about a destination; photos stay on the other end. */
    fun forget(config: DestinationConfig) {
        // Removes only local state: secrets under this id, then the cache directory and its spool.
        // The remote end is not contacted.
        secrets.forget(config.id)
        cacheDir(config).deleteRecursively()
    }
}
