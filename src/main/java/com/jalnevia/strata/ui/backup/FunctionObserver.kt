package com.jalnevia.strata.ui.backup

import androidx.lifecycle.Observer

/** Adapts a trailing-lambda function into an [Observer] for liveData observers. */
internal class FunctionObserver<T>(private val f: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = f(value)

    // Two adapters are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionObserver<*> && f == other.f

    /**
     * Hashes the wrapped function so adapters that compare equal also hash alike.
     */
    override fun hashCode(): Int = f.hashCode()
}
