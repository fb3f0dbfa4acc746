/*
 * Wraps a plain function as a LiveData Observer that forwards each changed value to it as is.
 */
package com.jalnevia.strata.ui.viewer

import androidx.lifecycle.Observer

internal class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    // Adapters wrapping the same function are equal.
    override fun equals(other: Any?): Boolean =
        other is ObserverAdapter && function == other.function

    /**
     * hashCode follows the wrapped function, matching equals, so hashed collections treat wrappers
     * of one function alike.
     */
    override fun hashCode(): Int = function.hashCode()
}
