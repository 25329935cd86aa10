package com.moengage.campaigns.core.model

/**
 * The user's unique id and identities; either may be missing.
 */
data class Identifiers(
    val uniqueId: String?,
    val identities: Map<String, String>?,
)
