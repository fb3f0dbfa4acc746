package com.jalnevia.strata.ui.backup

/** One grant step: a group and the runtime permission strings it requests. */
data class PermissionStep(val group: String, val permissions: List<String>)
