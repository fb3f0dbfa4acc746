package com.jalnevia.strata.backup

/**
 * Stands in for a set whose permission is off: the set keeps its name, but listing its items
 * fails with a message naming the missing permission.
 */
internal class PermissionMissingSource(
    override val set: String,
    private val permission: String
) : BackupSource {

    override suspend fun items(): List<SourceItem> =
        throw SecurityException(
            "Permission ${permission.substringAfterLast('.')} is off; turn it on in the backup settings"
        )
}
