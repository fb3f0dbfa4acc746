package com.jalnevia.strata.ui.backup

/** How a status line reads. */
enum class Tone { OK, INFO, WARNING, ERROR }
