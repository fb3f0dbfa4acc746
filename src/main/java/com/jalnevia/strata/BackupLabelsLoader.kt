/*
 * Builds an id-to-label map from the stored backup destinations.
 */
package com.jalnevia.strata

import com.jalnevia.strata.backup.BackupConfigStore

internal class BackupLabelsLoader(private val activity: StrataActivity) {
    suspend operator fun invoke(): Map<String, String> {
        val dests = BackupConfigStore(activity.applicationContext).destinations()
        // On duplicate ids, associate keeps the later destination's label.
        return dests.associate { it.id to it.label }
    }
}
