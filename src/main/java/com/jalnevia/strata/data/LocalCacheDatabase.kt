/*
 * Room database over two entity tables, exposed as one process-wide instance through get.
 */
package com.jalnevia.strata.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [VaultDocumentEntity::class, QueuedOperationEntity::class], version = 1, exportSchema = false)
abstract class LocalCacheDatabase : RoomDatabase() {
    abstract fun vaultCacheDao(): VaultCacheDao

    companion object {
        @Volatile private var instance: LocalCacheDatabase? = null

        /**
         * The volatile read skips the lock once the instance is built; the recheck inside
         * synchronized stops two threads from both building one.
         */
        fun get(context: Context): LocalCacheDatabase = instance ?: synchronized(this) {
            // The application context avoids holding an Activity; a missing migration drops and
            // recreates the tables, losing cached rows.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                LocalCacheDatabase::class.java,
                "strata_cache.db",
            ).fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
