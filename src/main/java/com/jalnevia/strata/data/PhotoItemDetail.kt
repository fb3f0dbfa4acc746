package com.jalnevia.strata.data

/** A timeline item plus every source it was found in. */
data class PhotoItemDetail(val item: TimelineItem?, val sources: List<PhotoSource>)
