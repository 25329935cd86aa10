package com.moengage.campaigns.core.internal.repository.remote

import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.internal.rest.NetworkResponse

/**
 * Abstraction for the network calls of the module.
 */
internal interface RemoteRepository {

    /**
     * Sends one universal link click to the click-track API.
     */
    fun syncUniversalLinkClick(request: UniversalLinkClickTrackRequestData): NetworkResponse
}
