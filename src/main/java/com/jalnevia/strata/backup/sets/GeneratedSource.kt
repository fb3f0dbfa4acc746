package com.jalnevia.strata.backup.sets

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.jalnevia.strata.backup.AtomicFiles
import com.jalnevia.strata.backup.BackupSource
import com.jalnevia.strata.backup.RepoCrypto
import com.jalnevia.strata.backup.SourceItem
import java.io.File
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A set that is one file made on the phone (contacts.vcf, calendar.ics, calls.json ...): [generate]
 * writes it into [workDir], and the set lists it as its only item. The item's content hash is the
 * file's SHA-256, so an unchanged file is recognised whatever its time.
 */
abstract class GeneratedSource(
    protected val context: Context,
    private val workDir: File,
) : BackupSource {
    abstract val fileName: String
    abstract val mime: String

    /** Writes the set's file to [out] and returns how many records it holds. */
    abstract fun generate(out: OutputStream): Int

    /** Adds set-specific attributes to the item. */
    open fun extraAttrs(attrs: JsonObject) {}

    protected fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Writes `{"format": [format], "version": 1, "items": [...]}` and returns the number of items. */
    protected fun writeArchive(out: OutputStream, format: String, items: Sequence<JsonObject>): Int {
        val gson = Gson()
        var count = 0
        val writer = JsonWriter(OutputStreamWriter(out, Charsets.UTF_8))
        writer.beginObject().name("format").value(format).name("version").value(1).name("items").beginArray()
        for (item in items) {
            gson.toJson(item, writer)
            count++
        }
        writer.endArray().endObject().flush()
        return count
    }

    override suspend fun items(): List<SourceItem> = withContext(Dispatchers.IO) {
        workDir.mkdirs()
        val file = File(workDir, fileName)
        val temp = File(workDir, "$fileName.tmp")
        try {
            temp.outputStream().buffered().use { generate(it) }
        } catch (e: Exception) {
            temp.delete()
            throw e
        }
        AtomicFiles.replace(temp, file)
        val bytes = file.readBytes()
        val attrs = JsonObject().also { extraAttrs(it) }.takeIf { it.size() > 0 }
        listOf(
            SourceItem(
                set = set,
                path = fileName,
                size = bytes.size.toLong(),
                mtime = file.lastModified() / 1000.0,
                fileId = fileName,
                mime = mime,
                attrs = attrs,
                contentHash = RepoCrypto.sha256Hex(bytes),
            ) { file.inputStream() },
        )
    }
}
