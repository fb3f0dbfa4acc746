package com.jalnevia.strata.restore

/** What writing one entry of a restore did: put it back, or left it as it was found. */
enum class EntryOutcome { RESTORED, SKIPPED }
