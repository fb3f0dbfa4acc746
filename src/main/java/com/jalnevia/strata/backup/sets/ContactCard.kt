package com.jalnevia.strata.backup.sets

/** One contact as [VcardWriter] writes it; phones, emails and addresses are (type, value) pairs. */
data class ContactCard(
    val displayName: String,
    val familyName: String?,
    val givenName: String?,
    val middleName: String?,
    val prefix: String?,
    val suffix: String?,
    val phones: List<Pair<String, String>>,
    val emails: List<Pair<String, String>>,
    val addresses: List<Pair<String, String>>,
    val organization: String?,
    val title: String?,
    val note: String?,
    val birthday: String?,
    val urls: List<String>,
)
