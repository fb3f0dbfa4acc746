package com.jalnevia.strata.account.pim

/**
 * The result of fetching several resources by name.
 *
 * @property resources the resources that were returned.
 * @property missing names the server reported as missing.
 */
public data class PimFetch(
    val resources: List<PimResource>,
    val missing: List<String>,
)
