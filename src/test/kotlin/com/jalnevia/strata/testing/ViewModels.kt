package com.jalnevia.strata.testing

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory

/**
 * Robolectric gives each test a new Application in the same JVM, while AndroidViewModelFactory keeps
 * the first one it saw in a static (a phone has one Application a process). A test that starts an
 * activity whose AndroidViewModel must see this test's Application calls this first.
 */
fun forgetViewModelFactory() {
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
