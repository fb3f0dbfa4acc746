package com.jalnevia.strata.testing

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Runs stubs/server/strata_stub.py, the stand-in for the app's server, on loopback for one test:
 * a fresh data folder, the given [users] (`NAME:PASSWORD[:MFA[:BACKUP,...]]`), a port it picks.
 * [options] go on the command line as given (e.g. "--token-ttl", "2"). Close it to stop it.
 */
class StubServer(vararg users: String, options: List<String> = emptyList()) : AutoCloseable {
    /** The server's state folder; tests may drop client-config.json or downloads-manifest.json here. */
    val dataDir: File = Files.createTempDirectory("strata-stub").toFile()
    private val process: Process
    /** The origin, e.g. http://127.0.0.1:41234. */
    val origin: String
    /** What the app's server setting (AppSettings.serverUrl) takes: the origin plus /api. */
    val baseUrl: String

    init {
        val command = mutableListOf("python3", File("stubs/server/strata_stub.py").absolutePath,
            "--data", dataDir.path, "--port", "0")
        users.forEach { command += listOf("--user", it) }
        command += options
        process = ProcessBuilder(command)
            .redirectError(File(dataDir, "stderr.log"))
            .start()
        val line = process.inputStream.bufferedReader().readLine()
        if (line == null || !line.startsWith("listening on ")) {
            val log = File(dataDir, "stderr.log").readText()
            close()
            error("The stub server did not start: $log")
        }
        origin = line.removePrefix("listening on ").trim()
        baseUrl = "$origin/api"
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
        dataDir.deleteRecursively()
    }
}
