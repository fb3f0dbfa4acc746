package com.jalnevia.strata.hoststubs

import android.Manifest
import android.content.ContentProvider
import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Environment
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * Stand-in host: registers the stand-ins for Android's system content providers under the system
 * authorities in a Robolectric run, as a phone's system holds them. Called by the tests and by the
 * start, never by the app.
 */
object HostProviders {
    /**
     * Registers media (`media`), contacts (`com.android.contacts`), calendar (`com.android.calendar`),
     * call log (`call_log`), SMS (`sms`) and the external-storage documents provider
     * (`com.android.externalstorage.documents`), each empty, and mounts the primary external volume
     * that MediaStore.getExternalVolumeNames names, over Environment.getExternalStorageDirectory(); and
     * the phone's key store ([HostKeyStore]).
     */
    fun install(context: Context) {
        HostKeyStore.install()
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true)
                .setIsEmulated(true)
                .build(),
        )
        register(context, HostMediaProvider::class.java, MediaStore.AUTHORITY)
        register(context, HostContactsProvider::class.java, ContactsContract.AUTHORITY)
        register(context, HostCalendarProvider::class.java, CalendarContract.AUTHORITY)
        register(context, HostCallLogProvider::class.java, CallLog.AUTHORITY)
        register(context, HostSmsProvider::class.java, "sms")
        register(context, HostExternalStorageProvider::class.java, HostExternalStorageProvider.AUTHORITY) {
            // What DocumentsProvider.attachInfo demands of a documents provider.
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        // The app's ML Kit start-up provider (from its manifest), which the phone creates with the
        // process and Robolectric does not; once, as ML Kit's state outlives a test here.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            register(context, MlKitInitProvider::class.java, "${context.packageName}.mlkitinitprovider")
        }
    }

    private fun <T : ContentProvider> register(context: Context, type: Class<T>, authority: String, more: ProviderInfo.() -> Unit = {}) {
        val info = ProviderInfo().apply {
            this.authority = authority
            name = type.name
            packageName = context.packageName
            more()
        }
        Robolectric.buildContentProvider(type).create(info)
    }

    /** The MIME type of a file name, as the providers guess it from its extension. */
    fun mimeOf(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream"
}
