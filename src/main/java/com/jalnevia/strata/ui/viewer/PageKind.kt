package com.jalnevia.strata.ui.viewer

/** What a page is, which decides how it is drawn: a picture or a video. */
enum class PageKind { IMAGE, VIDEO }
