/*
 * Turns a server policy object and the client config into feature flags. from takes the capability
 * names and contract string from the policy and sets each flag from its capability. Some flags
 * also need the user's switch in config.features, and some also need jobs. isV13 is then worked
 * out from the stored contract and capabilities.
 */
package com.jalnevia.strata.data

import com.google.gson.JsonObject
import com.jalnevia.strata.backup.ServerCapabilities

data class ServerFeatures(
    val capabilities: Set<String> = emptySet(),
    val contract: String? = null,
    val fileIds: Boolean = false,
    val moveRows: Boolean = false,
    val push: Boolean = false,
    val events: Boolean = false,
    val rewind: Boolean = false,
    val jobs: Boolean = false,
    val restoreToDrive: Boolean = false,
    val adopt: Boolean = false,
    val timeline: Boolean = false,
    val thumbnails: Boolean = false,
    val organize: Boolean = false,
) {
    /**
     * True when the contract is exactly "1.3" or any capability is in V13_CAPABILITIES;
     * capabilities {"organize"} with no contract gives false, since organize is not in that set.
     */
    val isV13: Boolean
        get() = contract == CONTRACT_V13 || capabilities.any { it in V13_CAPABILITIES }

    companion object {
        const val CAP_FILE_IDS = "file_ids"
        const val CAP_MOVE_ROWS = "move_rows"
        const val CAP_GC_REPORT = "gc_report"
        const val CAP_PUSH = "push"
        const val CAP_EVENTS = "events"
        const val CAP_REWIND = "rewind"
        const val CAP_JOBS = "jobs"
        const val CAP_RESTORE_TO_DRIVE = "restore_to_drive"
        const val CAP_ADOPT = "adopt"
        const val CAP_TIMELINE = "timeline"
        const val CAP_THUMBNAILS = "thumbnails"
        const val CAP_ORGANIZE = "organize"
        const val CONTRACT_V13 = "1.3"
        val V13_CAPABILITIES = setOf(
            CAP_FILE_IDS, CAP_MOVE_ROWS, CAP_PUSH, CAP_EVENTS, CAP_REWIND,
            CAP_JOBS, CAP_RESTORE_TO_DRIVE, CAP_ADOPT, CAP_TIMELINE, CAP_THUMBNAILS, CAP_GC_REPORT
        )

        /**
         * Empty capabilities, null contract and every flag false.
         */
        val NONE = ServerFeatures()

        fun from(policy: JsonObject?, config: ClientConfig): ServerFeatures {
            val capabilities = ServerCapabilities.parse(policy)
            // A contract is kept only when "contract" is a JSON primitive; a null policy, a
            // missing key or an object or array value all leave it null.
            val contract = policy?.get("contract")?.takeIf { it.isJsonPrimitive }?.asString
            val enabledByUser = config.features
            // Rewind, restoreToDrive and organize also require jobs, so a server listing "rewind"
            // without "jobs" yields rewind false even when the user enabled it.
            val jobs = capabilities.contains(CAP_JOBS)
            // fileIds, moveRows, jobs and thumbnails follow the server alone, with no user switch.
            return ServerFeatures(
                contract = contract,
                capabilities = capabilities,
                fileIds = capabilities.contains(CAP_FILE_IDS),
                moveRows = capabilities.contains(CAP_MOVE_ROWS),
                push = capabilities.contains(CAP_PUSH) && enabledByUser.push,
                events = capabilities.contains(CAP_EVENTS) && enabledByUser.events,
                rewind = capabilities.contains(CAP_REWIND) && jobs && enabledByUser.rewind,
                jobs = jobs,
                restoreToDrive = capabilities.contains(CAP_RESTORE_TO_DRIVE) && jobs && enabledByUser.restoreToDrive,
                adopt = capabilities.contains(CAP_ADOPT) && enabledByUser.adopt,
                timeline = capabilities.contains(CAP_TIMELINE) && enabledByUser.timeline,
                thumbnails = capabilities.contains(CAP_THUMBNAILS),
                organize = capabilities.contains(CAP_ORGANIZE) && jobs && enabledByUser.organize,
            )
        }
    }
}
