package com.jalnevia.strata.data

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal suspend fun StrataRepository.downloadTo(target: File, path: String, owner: String): File =
    withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        // Download into a temp file first so a failure never clobbers an
        // existing copy of the target.
        val temp = File(target.parentFile, "${target.name}.part")
        try {
            val body: ResponseBody = api().downloadFile(path, owner)
            body.byteStream().use { input ->
                FileOutputStream(temp).use { output -> input.copyTo(output) }
            }
            // renameTo may not replace an existing file, so the old copy is removed first.
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
            }
        } finally {
            // This runs on success too: after the copy fallback the temp file would otherwise
            // remain, and after a rename it is already gone.
            temp.delete()
        }
        target
    }
