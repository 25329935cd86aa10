package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable data of a universal link click.
 */
@Serializable
internal data class UniversalLinkClickTrackData(
    /**
     * The MOEQ info/payload of the click.
     */
    @SerialName("moeq")
    val campaignInfo: String,
    /**
     * The timestamp of the click.
     */
    @SerialName("timestamp")
    val clickTimestamp: Long,
)
