/*
 * Maps one row of the Room table queued_operations, all columns strings.
 */
package com.jalnevia.strata.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
@Entity(tableName = "queued_operations")
data class QueuedOperationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val operation: String,
    val payload: String,
    val status: String,
)
