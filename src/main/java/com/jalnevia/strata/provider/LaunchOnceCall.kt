/*
 * Wraps the provider's launchOnce as a function value, passing each key and block straight
 * through.
 */
package com.jalnevia.strata.provider

internal class LaunchOnceCall(private val provider: StrataDocumentsProvider) : Function2<String, suspend () -> Unit, Unit> {
  override fun invoke(key: String, block: suspend () -> Unit) = provider.launchOnce(key, block)
}
