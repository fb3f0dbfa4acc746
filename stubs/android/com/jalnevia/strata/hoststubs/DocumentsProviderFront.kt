package com.jalnevia.strata.hoststubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsProvider

/**
 * A plain front for a DocumentsProvider registered under Robolectric (the host here): Robolectric's
 * ContentResolver.query calls a provider's selection-style query, which DocumentsProvider makes final
 * and refuses, so the front hands each call on to [documents] in the form it takes.
 */
open class DocumentsProviderFront(private val documents: DocumentsProvider) : ContentProvider() {
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        documents.attachInfo(context, info)
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        documents.query(uri, projection, null as Bundle?, null)

    /** The Bundle form (a search's QUERY_ARG_DISPLAY_NAME, say) goes on as given. */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? =
        documents.query(uri, projection, queryArgs, cancellationSignal)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = documents.call(method, arg, extras)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = documents.openFile(uri, mode)

    /** A thumbnail (EXTRA_SIZE in [opts]) or a typed stream, as the Files app asks it. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? =
        documents.openTypedAssetFile(uri, mimeTypeFilter, opts)

    override fun getType(uri: Uri): String? = documents.getType(uri)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = documents.insert(uri, values)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        documents.update(uri, values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = documents.delete(uri, selection, selectionArgs)

    override fun shutdown() = documents.shutdown()
}
