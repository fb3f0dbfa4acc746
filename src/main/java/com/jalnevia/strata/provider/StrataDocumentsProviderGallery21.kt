package com.jalnevia.strata.provider

internal class StrataDocumentsProviderGallery21(private val provider: StrataDocumentsProvider) : Function2<String, suspend () -> Unit, Unit> {
  /**
   * Both arguments pass to launchOnce in the same order; nothing returns.
   */
  override fun invoke(p0: String, p1: suspend () -> Unit) = provider.launchOnce(p0, p1)
}
