package com.jalnevia.strata.account

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

import com.jalnevia.strata.account.pim.ContactCodec
import com.jalnevia.strata.account.pim.PimSyncEngine

/**
 * Syncs the phone's contacts with the server's address books through
 * [ContactsLocalStore]; each address book on the server gets one collection
 * on the phone.
 */
class ContactsSyncAdapter(context: Context) :
    AbstractThreadedSyncAdapter(context, true, false) {

    /**
     * The base class is built with auto-initialize on and parallel syncs off, so this method never
     * runs twice at once for the same adapter.
     */
    override fun onPerformSync(
        account: Account,
        extras: Bundle,
        authority: String,
        provider: ContentProviderClient,
        syncResult: SyncResult,
    ) {
        // A missing or mismatched session has already been counted as an auth exception, so the
        // sync simply ends.
        val (repo, session) = PimSyncSupport.session(context, account, syncResult) ?: return
        val bases = PimSyncSupport.bases(context)
        PimSyncSupport.guarded(syncResult) {
            val remote = PimSyncSupport.remote(repo, session)
            val books = remote.collections().filter { it.isAddressBook }
            // The first address book in the server's list is the one opened as primary.
            books.forEachIndexed { i, book ->
                val local = ContactsLocalStore(provider, account, book.collectionId, i == 0, bases)
                // If one book's sync throws, the pass stops there and the removal below is
                // skipped.
                PimSyncSupport.record(PimSyncEngine(
                    remote = remote,
                    codec = ContactCodec,
                    local = local,
                    tokens = ContactsSyncTokens(provider, account, book.collectionId),
                    collectionId = book.collectionId,
                ).sync(), syncResult)
            }
            // Address books no longer on the server are removed from the phone,
            // unless the server listed none at all.
            val alive = books.map { it.collectionId }.toSet()
            if (books.isNotEmpty()) {
                for (gone in ContactsLocalStore.collectionsOnPhone(provider, account) - alive) {
                    ContactsLocalStore(provider, account, gone, isDefault = false, bases = bases)
                        .deleteCollectionRows()
                    // The removed book's token is cleared too, so a book that reappears later
                    // starts with no stored token.
                    ContactsSyncTokens(provider, account, gone).set(null)
                }
            }
        }
    }
}
