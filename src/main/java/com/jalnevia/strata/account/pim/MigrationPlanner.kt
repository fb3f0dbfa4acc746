/*
 * Decides which source contacts and events to copy, skipping any that duplicate existing data or
 * an earlier entry in the same list. Contacts are matched by normalized phone, e-mail or name
 * against sets seeded from ExistingContacts and grown as each contact is accepted. Events are
 * matched by uid alone. The caller's collections are copied into local sets rather than changed,
 * and accepted entries keep their input order.
 */
package com.jalnevia.strata.account.pim

import com.jalnevia.strata.restore.ContactsMerge
import com.jalnevia.strata.restore.ExistingContacts

object MigrationPlanner {
    fun contacts(sources: List<SourceContact>, existing: ExistingContacts): MigrationPlan {
        val phones = existing.phones.toMutableSet()
        val emails = existing.emails.toMutableSet()
        val names = existing.names.toMutableSet()
        val copies = mutableListOf<SourceContact>()
        var skipped = 0

        for (source in sources) {
            val contact = source.contact
            // Phones that normalize to fewer than three characters are dropped, so they never
            // match and are never recorded.
            val digits = contact.phones
                .map { ContactsMerge.normalizePhone(it.value) }
                .filter { it.length >= 3 }
            val mails = contact.emails
                .map { ContactsMerge.normalizeEmail(it.value) }
                .filter { it.isNotEmpty() }
            val name = ContactsMerge.normalizeName(contact.formattedName)

            // Match on phone or e-mail when the contact has any; otherwise fall back to the name.
            val duplicate = if (digits.isNotEmpty() || mails.isNotEmpty()) {
                digits.any { it in phones } || mails.any { it in emails }
            } else {
                // A contact with no usable phone or e-mail and an empty normalized name is always
                // skipped.
                name.isEmpty() || name in names
            }

            if (duplicate) {
                skipped += 1
                continue
            }

            // Recording the accepted keys makes later sources sharing any of them count as
            // duplicates.
            copies.add(source)
            phones.addAll(digits)
            emails.addAll(mails)
            names.add(name)
        }

        return MigrationPlan(copies = copies, skipped = skipped)
    }

    fun events(sources: List<PimEvent>, existingUids: Set<String>): EventMigrationPlan {
        val uids = existingUids.toMutableSet()
        val copies = mutableListOf<PimEvent>()
        var skipped = 0

        for (event in sources) {
            // add returns false for a uid already present, which catches both existing uids and
            // repeats within sources.
            if (!uids.add(event.uid)) {
                skipped += 1
                continue
            }
            copies.add(event)
        }

        return EventMigrationPlan(copies = copies, skipped = skipped)
    }
}
