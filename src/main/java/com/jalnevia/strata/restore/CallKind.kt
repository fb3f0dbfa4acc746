package com.jalnevia.strata.restore

/** The kind of an archived call, from its `CallLog.Calls` type. */
enum class CallKind { INCOMING, OUTGOING, MISSED, VOICEMAIL, REJECTED, BLOCKED, OTHER }
