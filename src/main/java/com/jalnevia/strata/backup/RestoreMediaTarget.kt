package com.jalnevia.strata.backup

/**
 * Resolves a name to its label through [RestoreEngine.appLabel].
 */
internal class RestoreMediaTarget(
    private val engine: RestoreEngine,
) : (String) -> String? {
    /**
     * Asks the engine on every call; no label is cached here.
     */
    override fun invoke(category: String): String? =
        engine.appLabel(category)
}
