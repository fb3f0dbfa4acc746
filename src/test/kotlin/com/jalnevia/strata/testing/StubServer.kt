package com.jalnevia.strata.testing

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Runs stubs/server/strata_stub.py, the stand-in for the app's server, on loopback for one test:
 * a fresh data folder, the given [users] (`NAME:PASSWORD[:MFA[:BACKUP,...]]`), a port it picks.
 * [options] go on the command line as given (e.g. "--token-ttl", "2"). Close it to stop it.
 */
class StubServer(private vararg val users: String, private val options: List<String> = emptyList()) : AutoCloseable {
    /** The server's state folder; tests may drop client-config.json or downloads-manifest.json here. */
    val dataDir: File = Files.createTempDirectory("strata-stub").toFile()
    private var process: Process
    /** The origin, e.g. http://127.0.0.1:41234. */
    val origin: String
    /** What the app's server setting (AppSettings.serverUrl) takes: the origin plus /api. */
    val baseUrl: String

    init {
        process = start("0")
        val line = process.inputStream.bufferedReader().readLine()
        if (line == null || !line.startsWith("listening on ")) {
            val log = File(dataDir, "stderr.log").readText()
            close()
            error("The stub server did not start: $log")
        }
        origin = line.removePrefix("listening on ").trim()
        baseUrl = "$origin/api"
    }

    private fun start(port: String): Process {
        val command = mutableListOf("python3", File("stubs/server/strata_stub.py").absolutePath,
            "--data", dataDir.path, "--port", port)
        users.forEach { command += listOf("--user", it) }
        command += options
        return ProcessBuilder(command)
            .redirectError(File(dataDir, "stderr.log"))
            .start()
    }

    /**
     * Stops the server and starts it again on the same port and state, as a server restart: the
     * sessions stay, the account keys (held in memory) are locked until the next password sign-in.
     */
    fun restart() {
        stop()
        process = start(origin.substringAfterLast(':'))
        check(process.inputStream.bufferedReader().readLine()?.startsWith("listening on ") == true) {
            "The stub server did not restart: " + File(dataDir, "stderr.log").readText()
        }
    }

    private fun stop() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    override fun close() {
        stop()
        dataDir.deleteRecursively()
    }
}
