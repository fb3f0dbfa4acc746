/*
 * Maps the server's JSON for seedvault status and for app password create and revoke into model
 * objects, leaving transport to NbJsonClient. Missing text fields become empty strings and missing
 * counts become 0. Optional timestamps stay null. App password entries without an id are left out.
 */
package com.jalnevia.strata.seedvault

import com.google.gson.JsonObject
import com.jalnevia.strata.nativebridge.NbJsonClient
import com.jalnevia.strata.nativebridge.array
import com.jalnevia.strata.nativebridge.long as long_
import com.jalnevia.strata.nativebridge.obj
import com.jalnevia.strata.nativebridge.text
import java.io.IOException

/** `seedvault/` status and `app_passwords/` create/revoke over the JSON client. */
class SeedvaultApi(private val json: NbJsonClient) : SeedvaultRemote {

    override fun status(): SeedvaultStatus {
        val data = json.get("seedvault/status.runic")
        // Status list entries go through toEntry, and mapNotNull drops the entries it rejects.
        return SeedvaultStatus(
            url = data.text("url").orEmpty(),
            username = data.text("username").orEmpty(),
            files = data.long_("files") ?: 0L,
            bytes = data.long_("bytes") ?: 0L,
            lastWriteAt = data.text("last_write_at"),
            appPasswords = data.array("app_passwords").mapNotNull { it.obj()?.toEntry() },
        )
    }

    @Throws(IOException::class)
    override fun createAppPassword(deviceName: String): AppPassword {
        val body = JsonObject().apply {
            addProperty("scope", SCOPE)
            // Trimmed, defaulted when blank and capped at 80 characters: "  Pixel 8  " is sent as
            // "Pixel 8", and "   " is sent as "Android phone".
            addProperty("device_name", deviceName.trim().ifEmpty { "Android phone" }.take(80))
        }
        val data = json.post("app_passwords/create.runic", body)
        // A missing password throws IOException, while missing scope and device name fall back to
        // the requested values.
        return AppPassword(
            id = data.text("id").orEmpty(),
            username = data.text("username").orEmpty(),
            password = data.text("password") ?: throw IOException("The server sent no password"),
            scope = data.text("scope") ?: SCOPE,
            deviceName = data.text("device_name") ?: deviceName,
            createdAt = data.text("created_at"),
        )
    }

    override fun revoke(id: String) {
        val body = JsonObject().apply { addProperty("id", id) }
        // The response body is not read, so revoke returns nothing.
        json.post("app_passwords/revoke.runic", body)
    }

    /**
     * Returns null when the entry has no id, which drops it from the status list.
     */
    private fun JsonObject.toEntry(): AppPasswordEntry? {
        val id = text("id") ?: return null
        return AppPasswordEntry(
            id = id,
            scope = text("scope") ?: SCOPE,
            deviceName = text("device_name").orEmpty(),
            createdAt = text("created_at"),
            lastUsedAt = text("last_used_at"),
            lastWriteAt = text("last_write_at"),
        )
    }

    companion object {
        /**
         * Sent as the create scope, and used as the default when a response omits scope.
         */
        const val SCOPE = "seedvault"
    }
}
