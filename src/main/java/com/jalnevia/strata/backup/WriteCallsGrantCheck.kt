package com.jalnevia.strata.backup

/**
 * Tells whether the given name is granted, through [RestoreEngine.granted].
 */
internal class WriteCallsGrantCheck(
    private val engine: RestoreEngine,
) : (String) -> Boolean {
    /**
     * Asks the engine on every call, so a changed grant shows at the next check.
     */
    override fun invoke(label: String): Boolean = engine.granted(label)
}
