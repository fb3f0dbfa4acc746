package com.jalnevia.strata.backup

import java.io.File

import okhttp3.OkHttpClient

/**
 * Repository destination stored on a WebDAV share; only the [RepoStorage]
 * differs from the other repository destinations.
 */
class WebDavRepositoryDestination(
    url: String,
    username: String,
    password: String,
    cacheDir: File?,
    access: RepoAccess,
    retention: Int = 30,
    client: OkHttpClient = WebDavRepoStorage.defaultClient()
) : RepositoryDestination(
    KIND,
    WebDavRepoStorage(url, username, password, client, cacheDir?.let { File(it, "spool") }),
    cacheDir,
    access,
    retention
) {

    companion object {
        const val KIND = "webdav"
    }
}
