package com.jalnevia.strata.ui.albums

/**
 * What back does on the gallery.
 */
internal object GalleryBack {

    /**
     * @param inAlbum an opened album covers the gallery
     * @param enteredFromFiles the gallery is stacked over the Files tab
     */
    fun action(inAlbum: Boolean, tab: GalleryTab, enteredFromFiles: Boolean): GalleryBackAction =
        when {
            // Order sets precedence: an album opened on another tab closes first, and the next
            // press returns to Photos.
            inAlbum -> GalleryBackAction.CLOSE_ALBUM
            tab != GalleryTab.PHOTOS -> GalleryBackAction.PHOTOS_TAB
            enteredFromFiles -> GalleryBackAction.TO_FILES
            else -> GalleryBackAction.LEAVE
        }

    /** Whether the gallery claims this back press. */
    fun handles(inAlbum: Boolean, tab: GalleryTab, enteredFromFiles: Boolean): Boolean =
        action(inAlbum, tab, enteredFromFiles) != GalleryBackAction.LEAVE
}
