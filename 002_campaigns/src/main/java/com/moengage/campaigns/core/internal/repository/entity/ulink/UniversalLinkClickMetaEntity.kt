/*
 * Stored form of a universal-link click, with id defaulting to -1.
 */
package com.moengage.campaigns.core.internal.repository.entity.ulink

data class UniversalLinkClickMetaEntity(
    val id: Int = -1,
    val campaignInfo: String,
    val clickTimestamp: Long,
    val debugMeta: String,
    val meta: String
)
