package com.jalnevia.strata.backup

/**
 * The two kinds of backup run: **media only** and **whole app**.
 */
enum class RunKind { MEDIA, WHOLE }
