package com.jalnevia.strata.platform

import android.content.res.Configuration
import android.os.Build

/**
 * What the app can see of the hardware and firmware it is running on.
 */
object DeviceTraits {

    /** One UI version, or null on any device that is not Samsung. */
    val oneUi: OneUiVersion? by lazy { parseOneUi(semPlatformInt()) }

    /** True on a Google-made device. */
    val isPixelDevice: Boolean by lazy { isPixel(Build.MANUFACTURER, Build.BRAND) }

    /**
     * Parsed from the integer at SEM_PLATFORM_INT: counted from 90000, the ten-thousands give the
     * major version and the hundreds the minor one. Values below 100000 read as no version.
     */
    fun parseOneUi(semPlatformInt: Int?): OneUiVersion? {
        // Null means the field could not be read, as on firmware without it.
        if (semPlatformInt == null || semPlatformInt < 100000) return null
        // For example, 140100 gives offset 50100, major 5 and minor 1, so version 5.1.
        val offset = semPlatformInt - SEM_BASE
        val major = offset / 10000
        val minor = offset % 10000 / 100
        // The 100000 floor already keeps major at 1 or above; this also drops values of 1090000
        // and up.
        if (major !in 1..99) return null
        return OneUiVersion(major, minor)
    }

    /** True when the manufacturer is Samsung, ignoring case. */
    fun isSamsung(manufacturer: String?): Boolean = manufacturer.equals("samsung", ignoreCase = true)

    /** Pixel keys off manufacturer or brand. */
    fun isPixel(manufacturer: String?, brand: String?): Boolean =
        manufacturer.equals("google", ignoreCase = true) || brand.equals("google", ignoreCase = true)

    /** True only when the Samsung platform extensions are present. */
    val isOneUi: Boolean get() = oneUi != null

    /**
     * True while the phone is in Samsung DeX desktop mode. Read by reflection:
     * SEM_DESKTOP_MODE_ENABLED is a static int on Configuration, and semDesktopModeEnabled is one of
     * its fields, so a firmware without either simply reads as not in DeX.
     */
    fun isDexMode(configuration: Configuration): Boolean = try {
        // DeX is on when the instance field equals the static flag; the static read ignores the
        // object passed to getInt.
        configuration.javaClass.let { cls ->
            cls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(cls) ==
                cls.getField("semDesktopModeEnabled").getInt(configuration)
        }
    } catch (e: ReflectiveOperationException) {
        // Any missing field or access failure reads as not in DeX, never as an error.
        false
    } catch (e: SecurityException) {
        false
    }

    /** The Android release, e.g. "14", with " (One UI 6.1)" added on Samsung. */
    fun osLabel(): String = Build.VERSION.RELEASE +
        oneUi?.let { " (One UI $it)" }.orEmpty()

    fun semPlatformInt(): Int? = try {
        // A null receiver reads the static field; its absence comes back as null.
        Build.VERSION::class.java.getField("SEM_PLATFORM_INT").getInt(null)
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: SecurityException) {
        null
    }

    private const val SEM_BASE = 90000
}
