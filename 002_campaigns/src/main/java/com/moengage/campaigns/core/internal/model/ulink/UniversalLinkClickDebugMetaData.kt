/*
 * Retry details for a click tracking request, holding a count and the reasons as a raw JSON array
 * under short keys.
 */
package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
internal data class UniversalLinkClickDebugMetaData(
    @SerialName("r_c")
    val retryCount: Int,
    @SerialName("r_r")
    val retryReason: JsonArray,
)
