package com.jalnevia.strata.account.pim

/** A phone number or e-mail address with its type label (`cell`, `home`, `work`, …). */
data class Typed(val type: String, val value: String)
