package com.jalnevia.strata.update

import java.io.IOException

/** A reason an update could not be applied, in words a person can act on. */
class UpdateFailure(message: String) : IOException(message)
