package com.jalnevia.strata.data

/**
 * Suspending access to cached documents and to the queue of pending operations.
 */
interface VaultCacheDao {
  suspend fun upsertDocuments(documents: List<VaultDocumentEntity>)

  suspend fun listDocuments(): List<VaultDocumentEntity>

  suspend fun upsertQueuedOperation(operation: QueuedOperationEntity)

  suspend fun listQueuedOperations(): List<QueuedOperationEntity>

  suspend fun deleteQueuedOperation(id: Long)

  suspend fun updateQueuedOperationStatus(id: Long, status: String)
}
