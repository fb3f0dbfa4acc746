/*
 * Returns the activity's own ViewModelStore, unchanged, for ViewModel lookup.
 */
package com.jalnevia.strata

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

fun ComponentActivity.viewModelStoreProducer(): ViewModelStore = viewModelStore
