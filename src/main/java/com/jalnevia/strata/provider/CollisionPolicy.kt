/*
 * Enumerates exactly two policies: CONFLICT_COPY and UNIQUE_NAME.
 */
package com.jalnevia.strata.provider

enum class CollisionPolicy { CONFLICT_COPY, UNIQUE_NAME }
