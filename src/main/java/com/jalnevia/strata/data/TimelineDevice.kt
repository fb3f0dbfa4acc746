package com.jalnevia.strata.data

/** A device the photo timeline can be narrowed to. */
data class TimelineDevice(val deviceId: String, val name: String?)
