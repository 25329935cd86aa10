package com.moengage.campaigns.core.internal.model.ulink

import com.moengage.core.internal.model.network.BaseRequest

/**
 * Request to sync one universal link click: the base request, the extra headers and the payload.
 */
internal class UniversalLinkClickTrackRequestData(
    baseRequest: BaseRequest,
    val headers: Map<String, String>,
    val payload: UniversalClickTrackPayload,
) : BaseRequest(baseRequest)
