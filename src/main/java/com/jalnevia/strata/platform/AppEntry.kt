package com.jalnevia.strata.platform

/**
 * Where each launcher icon lands.
 *
 * Both launcher names open the same activity; the mode it comes up in is read from the launch.
 */
object AppEntry {
    /**
     * Same value as Intent.ACTION_MAIN, kept as a plain string so modeOf compares strings only.
     */
    private const val ACTION_MAIN = "android.intent.action.MAIN"

    /** Field selecting the start screen; a [AppMode] name. */
    const val EXTRA_MODE = "com.jalnevia.strata.extra.MODE"

    /** Actions that name the mode outright. */
    const val ACTION_OPEN_FILES = "com.jalnevia.strata.action.OPEN_FILES"
    const val ACTION_OPEN_GALLERY = "com.jalnevia.strata.action.OPEN_GALLERY"

    const val ACTION_OPEN_SETTINGS = "com.jalnevia.strata.action.OPEN_SETTINGS"

    const val PACKAGE = "com.jalnevia.strata"
    const val ACTIVITY = "com.jalnevia.strata.StrataActivity"

    /** The two launcher names that both open [ACTIVITY]. */
    const val FILES_ALIAS = "com.jalnevia.strata.MainActivity"
    const val GALLERY_ALIAS = "com.jalnevia.strata.GalleryLauncher"

    /**
     * The mode a launch is asking for, or null when it asks for none.
     *
     * The explicit extra wins. The actions come next, and then a MAIN launch of one of the two
     * launcher names. Anything else is not read as a choice, so a null here lets the saved mode
     * decide instead.
     */
    fun modeOf(action: String?, componentClass: String?, extraMode: String?): AppMode? {
        // The extra matches case-insensitively; a name matching no mode falls through to the
        // actions rather than failing.
        AppMode.of(extraMode)?.let { return it }
        return when {
            action == ACTION_OPEN_GALLERY -> AppMode.GALLERY
            action == ACTION_OPEN_FILES -> AppMode.FILES
            // MAIN alone picks nothing: a MAIN launch of ACTIVITY itself, or any other component,
            // gives null and lets the saved mode decide.
            action == ACTION_MAIN && componentClass == GALLERY_ALIAS -> AppMode.GALLERY
            action == ACTION_MAIN && componentClass == FILES_ALIAS -> AppMode.FILES
            else -> null
        }
    }

    /** What the activity opens on: the asked mode, else the saved one, else Files. */
    fun startMode(asked: AppMode?, saved: String?): AppMode = asked ?: AppMode.of(saved) ?: AppMode.FILES
}
