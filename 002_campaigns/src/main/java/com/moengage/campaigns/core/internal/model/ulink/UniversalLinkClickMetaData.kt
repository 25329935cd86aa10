package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.Serializable

/**
 * Meta data of a universal link click.
 */
@Serializable
data class UniversalLinkClickMetaData(
    /**
     * Id of the request.
     */
    val requestId: String,
)
