package com.jalnevia.strata.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Per-destination secrets, kept in encrypted preferences: a repository's unlocked keys (with the
 * salt they were derived with) and a WebDAV password.
 */
class BackupSecrets(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "strata_backup_secrets",
        MasterKey.Builder(context.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun repoKeys(id: String): RepoKeys? {
        val enc = prefs.getString("repo_enc_$id", null) ?: return null
        val idKey = prefs.getString("repo_id_$id", null) ?: return null
        return runCatching { RepoKeys(RepoCrypto.unb64(enc), RepoCrypto.unb64(idKey)) }.getOrNull()
    }

    fun setRepoKeys(id: String, keys: RepoKeys, salt: String) {
        prefs.edit()
            .putString("repo_enc_$id", RepoCrypto.b64(keys.encKey))
            .putString("repo_id_$id", RepoCrypto.b64(keys.idKey))
            .putString("repo_salt_$id", salt)
            .apply()
    }

    fun webdavPassword(id: String): String? = prefs.getString("webdav_$id", null)

    fun setWebdavPassword(id: String, password: String) {
        prefs.edit().putString("webdav_$id", password).apply()
    }

    fun forget(id: String) {
        prefs.edit()
            .remove("repo_enc_$id").remove("repo_id_$id").remove("repo_salt_$id")
            .remove("webdav_$id")
            .apply()
    }
}
