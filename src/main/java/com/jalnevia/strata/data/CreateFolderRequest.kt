package com.jalnevia.strata.data

/** Body of create_folder.runic: the full path of the new folder. */
data class CreateFolderRequest(val path: String)
