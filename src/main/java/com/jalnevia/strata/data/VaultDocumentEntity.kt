/*
 * Room table row for a cached vault document, keyed uniquely by its path.
 */
package com.jalnevia.strata.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vault_documents")
data class VaultDocumentEntity(
  @PrimaryKey val path: String,
  val size: Long
)
