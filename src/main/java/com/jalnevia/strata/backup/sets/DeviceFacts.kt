package com.jalnevia.strata.backup.sets

import android.os.Build

/**
 * Build-level facts about the device, including the One UI version decoded from the hidden
 * `Build.VERSION.SEM_PLATFORM_INT` field.
 */
object DeviceFacts {
    /** The hidden platform integer, or null where the field is absent or not positive. */
    fun semPlatformInt(): Int? = runCatching {
        // The field is not part of the public SDK, so it is read by reflection.
        val field = Build.VERSION::class.java.getDeclaredField("SEM_PLATFORM_INT")
        // The field is static, so it is read with a null receiver. If the field is missing or not
        // an int, the call throws and the result becomes null.
        field.getInt(null)
    }.getOrNull()?.takeIf { it > 0 }

    /** One UI version decoded from [semPlatformInt]; null where it is absent or below the decodable range. */
    fun oneUiVersion(): String? = semPlatformInt()?.let(::oneUiFrom)

    /** Pure decode of the platform integer; values below 90000 give null. */
    fun oneUiFrom(value: Int): String? {
        if (value < 90_000) return null
        // For example, 100500 gives major (10500 / 10000) + 1 = 2 and minor 500 / 100 = 5, which
        // is "2.5".
        val major = (value - 90_000) / 10_000 + 1
        val minor = (value % 10_000) / 100
        return "$major.$minor"
    }

    /** True on a build that reports a platform integer at all. */
    val isOneUi: Boolean get() = semPlatformInt() != null

    /** The Android release, followed by the One UI version where one is reported. */
    fun osVersion(): String {
        val oneUi = oneUiVersion()
        // Where no version is reported, only the Android release is returned, with no suffix.
        val tag = if (oneUi != null) " (One UI $oneUi)" else ""
        return "${Build.VERSION.RELEASE}$tag"
    }
}
