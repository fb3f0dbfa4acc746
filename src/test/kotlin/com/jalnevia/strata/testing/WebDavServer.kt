/*
 * Starts a local WebDAV share over TLS for one test and points this JVM's default trust store at
 * its certificate. The constructor builds a temporary folder, makes a certificate and key with
 * openssl and writes a Basic auth password file and an apache2 config. It then starts apache2 and
 * waits until its port accepts connections. close stops apache2, waits for its pid file to go,
 * restores the trust properties saved at construction and deletes the folder.
 */
package com.jalnevia.strata.testing

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Runs Debian's apache2 (mod_dav, mod_dav_fs, mod_ssl) on 127.0.0.1 for one test: a WebDAV share
 * with Basic auth for [user]/[password], over TLS with a fresh self-signed certificate that this
 * JVM is made to trust (javax.net.ssl.trustStore), on a free port, with its config, pid file and
 * files in a temporary folder. `.ci/run` installs apache2 and openssl. Close it to stop it.
 */
class WebDavServer(val user: String = "backup", val password: String = "dav-pass-1") : AutoCloseable {
    private val dir: File = Files.createTempDirectory("strata-dav").toFile()
    private val conf = File(dir, "httpd.conf")
    /**
     * The trust-store properties as they stood before this server replaced them; a null value
     * means the property was unset, and close clears it again.
     */
    private val saved = TRUST_PROPERTIES.associateWith { System.getProperty(it) }

    /** The share's URL, e.g. https://127.0.0.1:41234/. */
    val url: String

    init {
        val files = File(dir, "dav")
        val run = File(dir, "run")
        // The server's own user (www-data when started as root) reads the share and the password file.
        for (d in listOf(dir, files, run)) {
            // Made readable and searchable by others so the server's user can reach them; only the
            // share and run folders are also world-writable, for uploads, the lock database and
            // the pid file.
            d.mkdirs()
            d.setReadable(true, false)
            d.setExecutable(true, false)
        }
        files.setWritable(true, false)
        run.setWritable(true, false)
        val cert = File(dir, "cert.pem")
        val key = File(dir, "key.pem")
        exec(
            "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.path, "-out", cert.path,
            "-days", "2", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
        )
        // The password file uses the {SHA} form: Base64 of the SHA-1 digest of the password.
        val sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(password.toByteArray()))
        File(dir, "users").writeText("$user:{SHA}$sha1\n")
        // Binding port 0 yields a free port, which is released at once so apache2 can listen on
        // it.
        val port = ServerSocket(0).use { it.localPort }
        val modules = "/usr/lib/apache2/modules"
        // Each name becomes a LoadModule line for mod_<name>.so in the modules folder.
        val load = listOf(
            "mpm_event", "authz_core", "authn_core", "authn_file", "authz_user", "auth_basic",
            "dav", "dav_fs", "ssl", "socache_shmcb",
        ).joinToString("\n") { "LoadModule ${it}_module $modules/mod_$it.so" }
        // Started as root, apache2 switches to www-data, which is why the folders above were
        // opened to others.
        val asRoot = if (System.getProperty("user.name") == "root") "User www-data\nGroup www-data\n" else ""
        conf.writeText(
            """
            ServerRoot ${dir.path}
            ServerName 127.0.0.1
            Listen 127.0.0.1:$port
            PidFile ${run.path}/httpd.pid
            DefaultRuntimeDir ${run.path}
            ErrorLog ${dir.path}/error.log
            $asRoot$load
            SSLSessionCache shmcb:${run.path}/ssl_scache(512000)
            DocumentRoot ${files.path}
            DavLockDB ${run.path}/davlock
            SSLEngine on
            SSLCertificateFile ${cert.path}
            SSLCertificateKeyFile ${key.path}
            <Directory ${files.path}>
              Dav On
              AuthType Basic
              AuthName strata
              AuthUserFile ${dir.path}/users
              Require valid-user
            </Directory>
            """.trimIndent() + "\n",
        )
        // apache2 -k start can return before the port accepts connections, so it is probed every
        // 50 ms for up to 10 s, and on timeout the error log is reported.
        exec("/usr/sbin/apache2", "-f", conf.path, "-k", "start")
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "apache2 did not start: " + File(dir, "error.log").readText() }
            Thread.sleep(50)
        }
        url = "https://127.0.0.1:$port/"
        // A PKCS12 store holding only this certificate becomes the JVM's default trust store
        // through the three properties, so clients that build their trust from them accept this
        // server.
        val trust = File(dir, "trust.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("strata-dav", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            trust.outputStream().use { store(it, STORE_PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun exec(vararg command: String) {
        // Output and errors share one log, overwritten by each command, which the check quotes on
        // failure.
        val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(dir, "exec.log")).start()
        // Fails if the command runs past 60 s or exits with a non-zero code.
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) {
            "${command.first()} failed: " + File(dir, "exec.log").readText()
        }
    }

    override fun close() {
        val pid = File(dir, "run/httpd.pid")
        // A failed stop is ignored so the properties and the folder are still restored.
        runCatching { exec("/usr/sbin/apache2", "-f", conf.path, "-k", "stop") }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for apache2 to remove its pid file before the folder is deleted.
        while (pid.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        dir.deleteRecursively()
    }

    private companion object {
        const val STORE_PASSWORD = "strata-test"
        val TRUST_PROPERTIES = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    }
}
