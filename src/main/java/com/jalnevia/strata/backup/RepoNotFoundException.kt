package com.jalnevia.strata.backup

import java.io.IOException

/** The location holds no Strata backup repository. */
class RepoNotFoundException(where: String) : IOException("No Strata backup repository at $where")
