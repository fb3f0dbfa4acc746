package com.jalnevia.strata

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Uses the extras from [extrasProducer] if it gives any, else the activity's defaults. */
fun ComponentActivity.viewModelExtrasProducer(extrasProducer: (() -> CreationExtras?)?): CreationExtras =
    extrasProducer?.invoke() ?: defaultViewModelCreationExtras
