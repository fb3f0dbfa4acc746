package com.jalnevia.strata.account.pim

/**
 * A PIM collection: a CardDAV address book or a CalDAV calendar. [kind] is one
 * of [KIND_ADDRESSBOOK] or [KIND_CALENDAR].
 */
data class PimCollection(
    val collectionId: String,
    val kind: String,
    val displayName: String,
    val color: String?,
    val description: String?,
    val syncToken: String?,
    val count: Int,
) {
    /**
     * Exact, case-sensitive match; a kind that is neither constant leaves both flags false.
     */
    val isAddressBook: Boolean get() = kind == KIND_ADDRESSBOOK
    val isCalendar: Boolean get() = kind == KIND_CALENDAR

    companion object {
        const val KIND_ADDRESSBOOK = "addressbook"
        const val KIND_CALENDAR = "calendar"
    }
}
