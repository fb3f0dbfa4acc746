package com.jalnevia.strata.account.pim

/**
 * [PimCodec] for `.ics` calendar events. Pure delegation to [IcsCodec] /
 * [PimMerge].
 *
 * [encode] passes the current time from the injected [clock] to [IcsCodec.write];
 * the default clock is `System::currentTimeMillis`.
 */
class EventCodec(private val clock: () -> Long = System::currentTimeMillis) : PimCodec<PimEvent> {

    override val extension = "ics"
    override val contentType = "text/calendar; charset=utf-8"

    /**
     * clock() is read once per encode call; inject a fixed clock to make repeated encodes receive
     * the same time.
     */
    override fun encode(item: PimEvent): String = IcsCodec.write(item, clock())
    override fun decode(body: String): PimEvent? = IcsCodec.parse(body)

    override fun uid(item: PimEvent): String = item.uid
    /**
     * copy keeps every other field; the original event is not modified.
     */
    override fun withUid(item: PimEvent, uid: String): PimEvent = item.copy(uid = uid)

    override fun merge(base: PimEvent?, local: PimEvent, server: PimEvent): MergeOutcome<PimEvent> =
        PimMerge.event(base, local, server)

    override fun conflictCopy(local: PimEvent, newUid: String): PimEvent =
        PimMerge.eventConflictCopy(local, newUid)
}
