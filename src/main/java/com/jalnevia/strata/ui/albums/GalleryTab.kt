package com.jalnevia.strata.ui.albums

/** The gallery home tabs the bottom bar switches — back behaviour depends on it. */
enum class GalleryTab { PHOTOS, ALBUMS, SEARCH }
