/*
 * Implements RemoteRepository by logging each call and passing the click sync on to ApiManager,
 * which returns its response unchanged, failures included.
 */
package com.moengage.campaigns.core.internal.repository.remote

import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse

internal class RemoteRepositoryImpl(
    private val apiManager: ApiManager,
    private val sdkInstance: SdkInstance
) : RemoteRepository {

    private val tag = "CAMPAIGNS_CORE_1.6.0_RemoteRepositoryImpl"

    /**
     * This never throws, because ApiManager catches every error and returns a failure response
     * instead.
     */
    override fun syncUniversalLinkClick(request: UniversalLinkClickTrackRequestData): NetworkResponse {
        sdkInstance.logger.log { "$tag syncUniversalLinkClick(): " }
        return apiManager.syncUniversalLinkClicks(request)
    }

}
