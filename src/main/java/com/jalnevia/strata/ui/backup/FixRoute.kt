package com.jalnevia.strata.ui.backup

/**
 * Where a fix id navigates — see [FixRouter].
 */
sealed class FixRoute {
    /** The storage prompt. */
    object Storage : FixRoute()

    /** The Photos media grant. */
    object AllowPhotos : FixRoute()

    /** Connect Drive for the given destination. */
    data class ConnectDrive(val destinationId: String?) : FixRoute()

    /** The battery settings. */
    object Battery : FixRoute()

    /** Pick a folder for the given destination. */
    data class PickFolder(val destinationId: String?) : FixRoute()

    /** Sign in. */
    object SignIn : FixRoute()

    /** The restricted-settings screen. */
    object RestrictedSettings : FixRoute()

    /** No single tap — open Backup where the issue is shown. */
    object OpenBackup : FixRoute()
}
