/*
 * Wraps a one-argument Kotlin function as a LiveData Observer that forwards each value to it.
 */
package com.jalnevia.strata

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts Kotlin's lambda Functions to the [Observer] SAM interface for [LiveData.observe].
 */
internal class ObserverFunctionAdapter(private val function: Function1<Any?, Unit>) :
    Observer<Any?>,
    FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: Any?) {
        function.invoke(t)
    }

    /**
     * Two adapters are equal when they wrap the same function delegate, so observer lookups match
     * them.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> &&
                other is FunctionAdapter &&
                functionDelegate == other.functionDelegate

    override fun hashCode() = functionDelegate.hashCode()
}
