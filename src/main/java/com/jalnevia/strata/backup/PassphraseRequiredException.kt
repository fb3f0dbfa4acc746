package com.jalnevia.strata.backup

import java.io.IOException

/** Thrown when a backup repository is encrypted and its passphrase is needed. */
class PassphraseRequiredException : IOException("This backup repository is encrypted: enter its passphrase")
