/*
 * Fetches a folder's children through the provider's file layer for one drive.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.data.FileItem

internal suspend fun listChildren(
    provider: StrataDocumentsProvider,
    drive: DriveAccess,
    parent: String,
): List<FileItem> = provider.files(drive).list(parent)
