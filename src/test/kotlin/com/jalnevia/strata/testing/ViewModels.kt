package com.jalnevia.strata.testing

import androidx.core.content.FileProvider
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.provider.DriveAccess
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory

/**
 * Robolectric gives each test a new Application, with new files and cache folders, in the same JVM,
 * while AndroidViewModelFactory keeps the first Application it saw in a static and FileProvider keeps
 * the folders of the first one it served, the app's ClientConfigStore keeps the client config it last
 * read and DriveAccess the drive it last resolved (a phone has one Application a process). A test that starts an activity whose
 * AndroidViewModel must see this test's Application, or that hands out a file through the
 * FileProvider, calls this first.
 */
fun forgetEarlierApplication() {
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ClientConfigStore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    DriveAccess.reset()
}
