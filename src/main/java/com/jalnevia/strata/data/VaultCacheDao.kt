/*
 * Room data-access interface for a local cache that stores document rows and a queue of pending
 * operations, which can be listed, deleted by id or given a new status string.
 */
package com.jalnevia.strata.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface VaultCacheDao {
  @Upsert
  suspend fun upsertDocuments(documents: List<VaultDocumentEntity>)

  /**
   * Results are sorted by path, the primary key, so the listing order is stable.
   */
  @Query("SELECT * FROM vault_documents ORDER BY path")
  suspend fun listDocuments(): List<VaultDocumentEntity>

  @Upsert
  suspend fun upsertQueuedOperation(operation: QueuedOperationEntity)

  @Query("SELECT * FROM queued_operations ORDER BY id")
  suspend fun listQueuedOperations(): List<QueuedOperationEntity>

  @Query("DELETE FROM queued_operations WHERE id = :id")
  suspend fun deleteQueuedOperation(id: Long)

  @Query("UPDATE queued_operations SET status = :status WHERE id = :id")
  suspend fun updateQueuedOperationStatus(id: Long, status: String)
}
