/*
 * Holds a content description serialized under the "text" key, which may be null.
 */
package com.moengage.campaigns.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AccessibilityData(
    @SerialName("text")
    val contentDescription: String?
)
