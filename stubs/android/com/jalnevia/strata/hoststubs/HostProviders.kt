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
import com.jalnevia.strata.provider.DocumentIds
import com.jalnevia.strata.provider.StrataDocumentsProvider
import java.net.URLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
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
     * (`com.android.externalstorage.documents`), each empty, and the app's own documents provider
     * (`com.jalnevia.strata.documents`); mounts the primary external volume that
     * MediaStore.getExternalVolumeNames names, over Environment.getExternalStorageDirectory(); and
     * installs the phone's key store ([HostKeyStore]).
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
        register(context, HostMediaProvider(), MediaStore.AUTHORITY)
        register(context, HostContactsProvider(), ContactsContract.AUTHORITY)
        register(context, HostCalendarProvider(), CalendarContract.AUTHORITY)
        register(context, HostCallLogProvider(), CallLog.AUTHORITY)
        register(context, HostSmsProvider(), "sms")
        register(context, HostExternalStorageProvider(), HostExternalStorageProvider.AUTHORITY, documentsProvider)
        // The app's own documents provider from its manifest, which the phone's system serves to the
        // Files app and to drop targets; the one an earlier install registered is shut down first.
        appDocuments?.shutdown()
        appDocuments = register(context, DocumentsProviderFront(StrataDocumentsProvider()), DocumentIds.AUTHORITY, documentsProvider)
        // The app's ML Kit start-up provider (from its manifest), which the phone creates with the
        // process and Robolectric does not; once, as ML Kit's state outlives a test here.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            register(context, MlKitInitProvider(), "${context.packageName}.mlkitinitprovider")
        }
    }

    private var appDocuments: ContentProviderController<*>? = null

    /** What DocumentsProvider.attachInfo demands of a documents provider. */
    private val documentsProvider: ProviderInfo.() -> Unit = {
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }

    private fun register(context: Context, provider: ContentProvider, authority: String, more: ProviderInfo.() -> Unit = {}): ContentProviderController<*> {
        val info = ProviderInfo().apply {
            this.authority = authority
            name = provider.javaClass.name
            packageName = context.packageName
            more()
        }
        return ContentProviderController.of(provider).create(info)
    }

    /** The MIME type of a file name, as the providers guess it from its extension. */
    fun mimeOf(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream"
}
