/*
 * Adapts contacts to the generic codec contract and holds no state: vCard text goes through
 * VcardCodec, merges and conflict copies through PimMerge.
 */
package com.jalnevia.strata.account.pim

/**
 * [PimCodec] for `.vcf` contacts. Pure delegation to [VcardCodec] /
 * [PimMerge].
 */
object ContactCodec : PimCodec<PimContact> {

    override val extension = "vcf"
    override val contentType = "text/vcard; charset=utf-8"

    override fun encode(item: PimContact): String = VcardCodec.write(item)
    override fun decode(body: String): PimContact? = VcardCodec.parse(body)

    override fun uid(item: PimContact): String = item.uid
    /**
     * copy returns a new contact that differs only in uid and leaves the input unchanged.
     */
    override fun withUid(item: PimContact, uid: String): PimContact = item.copy(uid = uid)

    /**
     * A null base is passed on to PimMerge as is.
     */
    override fun merge(base: PimContact?, local: PimContact, server: PimContact): MergeOutcome<PimContact> =
        PimMerge.contact(base, local, server)

    override fun conflictCopy(local: PimContact, newUid: String): PimContact =
        PimMerge.contactConflictCopy(local, newUid)
}
