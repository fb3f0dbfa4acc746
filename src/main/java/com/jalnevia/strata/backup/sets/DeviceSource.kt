/*
 * Builds one JSON snapshot of the device: build identifiers, Android release and SDK level, an
 * optional One UI version, the data partition's total size and the supported ABIs. generate reads
 * the storage figures once through StatFs. It then passes the object and the free-byte figure to
 * GeneratedArchiveHash.writeJson as separate arguments.
 */
package com.jalnevia.strata.backup.sets

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.io.OutputStream

/**
 * Exports build facts, data storage size and supported ABIs as one JSON snapshot (`device.json`).
 */
class DeviceSource(context: Context, workDir: File) : GeneratedSource(context, workDir) {
    override val set = "device"
    override val fileName = "device.json"
    override val mime = "application/json"

    override fun generate(out: OutputStream): Int {
        // A single StatFs over the data directory supplies both the total and the available byte
        // counts used below.
        val stat = StatFs(Environment.getDataDirectory().path)
        val j = JsonObject().apply {
            addProperty("format", "strata-device")
            addProperty("version", 1)
            addProperty("manufacturer", Build.MANUFACTURER)
            addProperty("brand", Build.BRAND)
            addProperty("model", Build.MODEL)
            addProperty("device", Build.DEVICE)
            addProperty("product", Build.PRODUCT)
            addProperty("android_release", Build.VERSION.RELEASE)
            addProperty("sdk_int", Build.VERSION.SDK_INT)
            addProperty("security_patch", Build.VERSION.SECURITY_PATCH)
            addProperty("build_id", Build.ID)
            addProperty("fingerprint", Build.FINGERPRINT)
            // One UI version from the hidden platform int; the key is omitted where it is not reported.
            DeviceFacts.oneUiVersion()?.let { addProperty("one_ui", it) }
            addProperty("storage_total_bytes", stat.totalBytes)
            // The array keeps the order of Build.SUPPORTED_ABIS, which lists the preferred ABI
            // first.
            val abis = JsonArray(); Build.SUPPORTED_ABIS.forEach(abis::add); add("supported_abis", abis)
        }
        // Free space is not added to j; it reaches writeJson as a separate map entry instead.
        GeneratedArchiveHash.writeJson(out, j, mapOf("storage_free_bytes" to stat.availableBytes))
        // Each run writes exactly one document, so the count is always 1, unlike ContactsSource,
        // which returns its number of cards.
        return 1
    }
}
