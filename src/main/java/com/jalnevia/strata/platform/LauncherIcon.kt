package com.jalnevia.strata.platform

/** The home-screen icons Strata can show, each mapped to its launcher component. */
enum class LauncherIcon(val component: String) {
    /**
     * These strings go to the Switch unchanged, so they must name the launcher components exactly.
     */
    FILES("com.jalnevia.strata.MainActivity"),
    GALLERY("com.jalnevia.strata.GalleryLauncher"),
}
