/*
 * Returns the activity's default ViewModel factory without any custom creation.
 */
package com.jalnevia.strata

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

fun ComponentActivity.viewModelFactoryProducer(): ViewModelProvider.Factory =
    defaultViewModelProviderFactory
