package com.jalnevia.strata.backup

import java.io.IOException

/** The configured passphrase is not the one this repository was created with. */
class WrongPassphraseException(
    message: String = "Wrong passphrase for this backup repository",
) : IOException(message)
