package com.jalnevia.strata.ui.albums

/**
 * Listed in the order GalleryBack checks them. Only LEAVE lets back go past the gallery.
 */
internal enum class GalleryBackAction {
    /** An opened album is showing — back closes it. */
    CLOSE_ALBUM,

    /** A tab other than Photos is showing — back returns to Photos. */
    PHOTOS_TAB,

    /** The gallery was entered from Files — back returns to Files. */
    TO_FILES,

    /** Nothing left to close in the gallery — back is not handled here. */
    LEAVE,
}
