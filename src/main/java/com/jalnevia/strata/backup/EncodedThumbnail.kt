package com.jalnevia.strata.backup

class EncodedThumbnail(
    val bytes: ByteArray,
    val size: Dimensions,
    val quality: Int,
)
