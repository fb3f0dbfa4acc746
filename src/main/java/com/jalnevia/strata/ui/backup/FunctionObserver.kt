package com.jalnevia.strata.ui.backup

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Adapts a function to a LiveData [Observer]. */
internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

    /**
     * Exposed through FunctionAdapter so equality compares the wrapped functions.
     */
    override val functionDelegate: Function<*> = function

    override fun onChanged(value: T) {
        function(value)
    }

    // Observers are equal when they wrap equal functions.
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == (other as FunctionAdapter).functionDelegate

    /**
     * Hashes the wrapped function to stay consistent with equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
