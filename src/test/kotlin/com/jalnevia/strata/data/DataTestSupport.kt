package com.jalnevia.strata.data

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import com.jalnevia.strata.hoststubs.HostProviders
import com.jalnevia.strata.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** Helpers shared by the data tests: the app as a user starts it against a [StubServer]. */

const val PASSWORD = "correct horse"

/** The phone's providers and key store, the server setting pointed at [server], and the app's repository. */
fun appAgainst(server: StubServer): StrataRepository {
    val context = RuntimeEnvironment.getApplication()
    HostProviders.install(context)
    AppSettings(context).serverUrl = server.baseUrl
    return StrataRepository(context)
}

/** Signs in with a password, as the sign-in screen does. */
fun StrataRepository.signIn(user: String = "alice", password: String = PASSWORD, mfa: String? = null): SessionBundle =
    runBlocking { login(appSettings.serverUrl, LoginRequest(user, password, "native", token = mfa)) }

/** A file in the phone's Downloads (the MediaStore stand-in), as a document picker hands it over. */
fun phoneFile(name: String, text: String): Uri {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
    })!!
    resolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
    return uri
}

/** What [block] throws; fails the test when it throws nothing or something else. */
inline fun <reified T : Throwable> thrownBy(noinline block: suspend () -> Unit): T {
    try {
        runBlocking { block() }
    } catch (e: Throwable) {
        if (e is T) return e
        throw e
    }
    fail("expected ${T::class.simpleName}")
    throw AssertionError()
}
