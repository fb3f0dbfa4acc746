/*
 * Keeps the current session, a list of known accounts, a vault bundle and a pending sign-in
 * authorization string in encrypted shared preferences, each serialized to JSON with Gson. save
 * stores the current session and also inserts or replaces it in the account list. switchAccount
 * picks a stored account and makes it current through save. Stored JSON that fails to parse reads
 * back as null or an empty list instead of throwing. Authorization writes commit synchronously and
 * throw on failure, while the other writes use asynchronous apply.
 */
package com.jalnevia.strata.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.gson.Gson

class SessionRepository(context: Context) {
    private val gson = Gson()
    private val sharedPreferences: SharedPreferences

    init {
        // Preference names are encrypted with deterministic AES256-SIV so lookups by key still
        // work, and values are encrypted with AES256-GCM.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        sharedPreferences = EncryptedSharedPreferences.create(
            context,
            "strata_secure_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun save(bundle: SessionBundle) {
        sharedPreferences.edit().putString(KEY_SESSION, gson.toJson(bundle)).apply()
        saveAccount(bundle)
    }

    fun saveAuthorization(value: String) {
        // commit blocks and returns false if the write fails, and check turns that into an
        // IllegalStateException.
        check(sharedPreferences.edit().putString(KEY_AUTH, value).commit()) { "Could not save sign-in state" }
    }

    fun pendingAuthorization(): String? = sharedPreferences.getString(KEY_AUTH, null)

    fun clearAuthorization() {
        check(sharedPreferences.edit().remove(KEY_AUTH).commit()) { "Could not consume sign-in state" }
    }

    fun load(): SessionBundle? {
        val value = sharedPreferences.getString(KEY_SESSION, null) ?: return null
        // Unparseable JSON yields null instead of an exception.
        return runCatching { gson.fromJson(value, SessionBundle::class.java) }.getOrNull()
    }

    fun saveAccount(bundle: SessionBundle) {
        val accounts = listAccounts().toMutableList()
        val key = sessionKey(bundle)
        val index = accounts.indexOfFirst { sessionKey(it) == key }
        if (index >= 0) accounts[index] = bundle else accounts.add(bundle)
        sharedPreferences.edit().putString(KEY_ACCOUNTS, gson.toJson(accounts)).apply()
    }

    fun listAccounts(): List<SessionBundle> {
        val value = sharedPreferences.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        return runCatching { gson.fromJson(value, Array<SessionBundle>::class.java)?.toList().orEmpty() }.getOrDefault(emptyList())
    }

    fun switchAccount(accountIdOrUsername: String): SessionBundle? {
        // Returns null without touching the current session if no account or several accounts
        // match.
        val account = matchingAccount(accountIdOrUsername) ?: return null
        save(account)
        return account
    }

    fun removeAccount(accountIdOrUsername: String) {
        val target = matchingAccount(accountIdOrUsername) ?: return
        // Only the account list changes; the current session under KEY_SESSION is left as it was.
        val remaining = listAccounts().filter { sessionKey(it) != sessionKey(target) }
        sharedPreferences.edit().putString(KEY_ACCOUNTS, gson.toJson(remaining)).apply()
    }

    fun clear() {
        sharedPreferences.edit().remove(KEY_SESSION).remove(KEY_ACCOUNTS).remove(KEY_VAULT).remove(KEY_AUTH).apply()
    }

    // Identifies an account by server, provider and account id (or username for legacy sessions).
    private fun sessionKey(bundle: SessionBundle): String =
        listOf(
            bundle.baseUrl.trimEnd('/'),
            bundle.provider,
            if (!bundle.accountId.isNullOrBlank()) "verified" else "legacy",
            bundle.accountId?.takeUnless { it.isBlank() } ?: bundle.username
        ).joinToString("\u0000")

    private fun matchingAccount(value: String): SessionBundle? =
        listAccounts().filter { sessionKey(it) == value || (it.accountId ?: it.username) == value }.singleOrNull()

    fun saveVault(bundle: VaultBundle) {
        sharedPreferences.edit().putString(KEY_VAULT, gson.toJson(bundle)).apply()
    }

    fun loadVault(): VaultBundle? {
        val value = sharedPreferences.getString(KEY_VAULT, null) ?: return null
        return runCatching { gson.fromJson(value, VaultBundle::class.java) }.getOrNull()
    }

    companion object {
        private const val KEY_SESSION = "session_bundle"
        private const val KEY_ACCOUNTS = "accounts_bundle"
        private const val KEY_VAULT = "vault_bundle"
        private const val KEY_AUTH = "rune_authorization"
    }
}
