package com.jalnevia.strata.backup

/** One file or directory entry in a repository listing. */
data class RepoFile(val name: String, val isDir: Boolean, val size: Long, val modifiedMs: Long)
