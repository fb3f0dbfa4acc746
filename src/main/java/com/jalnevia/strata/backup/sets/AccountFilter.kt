package com.jalnevia.strata.backup.sets

/**
 * Decides whether a provider account counts as *local* (phone/SIM, no cloud account) and should
 * always be backed up, versus a *synced* account whose rows are backed up only if the user opts in.
 */
object AccountFilter {

    /**
     * These two values are what attr records for the opt-in flag.
     */
    const val TYPE_LOCAL = "local"
    const val TYPE_ALL = "all"

    /** Well-known `account_type` values that identify a local, device-only account. */
    val LOCAL_TYPES = setOf(
        // Standard
        "local", "LOCAL", "com.android.localphone", "com.android.contacts.local",
        // SIM / phone-storage (vnd.* prefixed)
        "vnd.sec.contact.phone", "vnd.sec.contact.sim", "vnd.sec.contact.sim2",
        // OEM local accounts
        "com.android.huawei.phone", "com.sonyericsson.localcontacts",
        "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE",
        "com.oneplus.contacts", "com.coloros.contacts", "com.xiaomi.contacts.local",
        "Local Phone Account",
        // Short phone / SIM names
        "phone", "sim", "com.android.sim",
    )

    /** True when [accountType] is a local, device-only account (or absent — the safe default). */
    fun isLocal(accountType: String?): Boolean = when {
        // No account at all = local-only device storage: always back up.
        accountType.isNullOrBlank() -> true
        // This exact match is case-sensitive, while the suffix and "sim" checks below ignore case.
        accountType in LOCAL_TYPES -> true
        // Any vendor local class ending in ".local"
        accountType.endsWith(".local", ignoreCase = true) -> true
        // vnd.* types mentioning "sim" are SIM storage
        accountType.startsWith("vnd.") && accountType.contains("sim", ignoreCase = true) -> true
        else -> false
    }

    /** True when a row with [accountType] should be written: always for local, or any when opted in. */
    fun includes(accountType: String?, includeSynced: Boolean): Boolean =
        includeSynced || isLocal(accountType)

    /** The attribute value recorded for the opt-in flag. */
    fun attr(includeSynced: Boolean): String = if (includeSynced) TYPE_ALL else TYPE_LOCAL
}
