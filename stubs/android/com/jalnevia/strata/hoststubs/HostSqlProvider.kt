package com.jalnevia.strata.hoststubs

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in ground shared by the SQLite-backed stand-ins for Android's system content providers
 * (media, contacts, calendar, call log, SMS): each keeps its rows in its own in-memory database,
 * applies a batch in one transaction as the system providers do, and notifies changed URIs.
 */
abstract class HostSqlProvider(private val schema: List<String>) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    override fun getType(uri: Uri): String? = null

    /** All operations commit together or none does. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** Queries [table] with the provider's own [where] first and the caller's selection after it. */
    protected fun select(
        table: String,
        projection: Array<String>?,
        where: String?,
        whereArgs: List<String>,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor = db.query(table, projection, and(where, selection), args(whereArgs, selectionArgs), null, null, sortOrder)

    /** The `_id`s of [table] rows that [where] and the caller's selection match. */
    protected fun ids(table: String, where: String?, whereArgs: List<String>, selection: String?, selectionArgs: Array<String>?): List<Long> =
        select(table, arrayOf("_id"), where, whereArgs, selection, selectionArgs, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }

    protected fun notifyChange(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    companion object {
        const val CALLER_IS_SYNCADAPTER = "caller_is_syncadapter"

        fun and(a: String?, b: String?): String? =
            listOfNotNull(a?.let { "($it)" }, b?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }

        fun args(first: List<String>, then: Array<String>?): Array<String> = (first + then.orEmpty()).toTypedArray()

        fun isSyncAdapter(uri: Uri) = uri.getBooleanQueryParameter(CALLER_IS_SYNCADAPTER, false)

        /** `account_name = ? AND account_type = ?` when [uri] names an account, as the system providers filter. */
        fun accountWhere(uri: Uri, prefix: String = ""): Pair<String?, List<String>> {
            val name = uri.getQueryParameter("account_name")
            val type = uri.getQueryParameter("account_type")
            return if (name == null || type == null) null to emptyList()
            else "${prefix}account_name = ? AND ${prefix}account_type = ?" to listOf(name, type)
        }
    }
}
