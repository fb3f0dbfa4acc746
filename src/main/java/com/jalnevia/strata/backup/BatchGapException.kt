package com.jalnevia.strata.backup

import java.io.IOException

/**
 * The server expected batch [nextSeq] instead of the one sent.
 */
class BatchGapException(val nextSeq: Int)
    : IOException("The server expected batch $nextSeq")
