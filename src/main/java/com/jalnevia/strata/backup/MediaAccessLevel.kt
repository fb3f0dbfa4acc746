package com.jalnevia.strata.backup

/** What media our permission scope lets us see. */
enum class MediaAccessLevel { FULL, PARTIAL, NONE }
