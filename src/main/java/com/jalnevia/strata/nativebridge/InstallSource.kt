package com.jalnevia.strata.nativebridge

/**
 * What we know about who installed this build.
 *
 * [installer] is the installing package's name, [packageSource] is the
 * package source the system records for the install, when available.
 */
data class InstallSource(
    val installer: String?,
    val packageSource: Int?,
)
