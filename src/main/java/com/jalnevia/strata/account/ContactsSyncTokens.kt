/*
 * Keeps each collection's sync token as one entry in a JSON object stored in the account's
 * ContactsProvider sync state; set reads the whole object and writes it back, so other
 * collections' entries survive.
 */
package com.jalnevia.strata.account

import android.accounts.Account
import android.content.ContentProviderClient
import android.os.RemoteException
import android.provider.ContactsContract

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.account.pim.SyncTokenStore

/**
 * A [SyncTokenStore] that keeps one collection's token in the account's
 * ContactsProvider sync state, as a tiny JSON map keyed by collection id.
 */
class ContactsSyncTokens(
    private val provider: ContentProviderClient,
    private val account: Account,
    private val collectionId: String,
) : SyncTokenStore {

    @Throws(RemoteException::class)
    private fun readAll(): JsonObject {
        val raw = ContactsContract.SyncState.get(provider, account) ?: return JsonObject()
        // Unparseable or non-object state reads as empty, so the next set overwrites it with only
        // this entry.
        return runCatching { JsonParser.parseString(String(raw)).asJsonObject }
            .getOrDefault(JsonObject())
    }

    @Throws(RemoteException::class)
    override fun get(): String? =
        readAll().get(collectionId)?.takeIf { it.isJsonPrimitive }?.asString

    @Throws(RemoteException::class)
    override fun set(token: String?) {
        val map = readAll()
        // Null deletes the entry, e.g. {"a":"t1","b":"t2"} becomes {"b":"t2"} for collection a.
        if (token == null) map.remove(collectionId) else map.addProperty(collectionId, token)
        ContactsContract.SyncState.set(provider, account, map.toString().toByteArray())
    }
}
