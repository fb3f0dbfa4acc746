/*
 * Defines the intent action strings for upload, search and backup-now, namespaced under the app
 * package.
 */
package com.jalnevia.strata.platform

/**
 * The app-owned intent actions.
 */
object PlatformActions {
    const val ACTION_UPLOAD = "com.jalnevia.strata.action.UPLOAD"
    const val ACTION_SEARCH = "com.jalnevia.strata.action.SEARCH"
    const val ACTION_BACKUP_NOW = "com.jalnevia.strata.action.BACKUP_NOW"
}
