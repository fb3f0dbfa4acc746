package com.jalnevia.strata.account.pim

import android.content.OperationApplicationException
import android.os.RemoteException
import java.io.IOException

/**
 * The local persistence used by PIM sync.
 *
 * @param T the kind's local item model.
 */
public interface PimLocalStore<T : Any> {

    /** Every synced local item, by resource name. */
    @Throws(RemoteException::class)
    public fun syncedItems(): Map<String, LocalItem<T>>

    /** Local items with pending changes. */
    @Throws(RemoteException::class)
    public fun dirtyItems(): List<LocalItem<T>>

    /** The local item at [name], if any. */
    @Throws(RemoteException::class)
    public fun findByName(name: String): LocalItem<T>?

    /** Update the local item [localId] from the server's copy. */
    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    public fun updateFromServer(localId: Long, name: String, etag: String, body: String, item: T)

    /** Insert a server item with no local counterpart. */
    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    public fun insertFromServer(name: String, etag: String, body: String, item: T)

    /** Insert a new local item, returning its local id. */
    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    public fun insertNewLocal(item: T): Long

    /** Remove a local item. */
    @Throws(RemoteException::class)
    public fun deleteLocal(localId: Long)
}
