/*
 * Sends one universal-link click to the backend as a POST to the v1/sdk/track/click path on the
 * SDK's base URI. The request data supplies the payload, headers and network encryption key. The
 * payload is turned into a JSON object for the body, and RestClient runs the built request and
 * returns its NetworkResponse. Any throwable raised along the way is logged and turned into a
 * ResponseFailure, so callers get a response value instead of an exception.
 */
package com.moengage.campaigns.core.internal.repository.remote

import com.moengage.campaigns.core.internal.model.ulink.UniversalClickTrackPayload
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.getBaseRequestBuilder
import com.moengage.core.internal.utils.getBaseUriBuilder
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import kotlinx.serialization.json.JsonObject

/**
 * The interceptor handlers are not used here directly; they are passed unchanged to the base
 * request builder for every sync.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>
) {

    private val tag = "CAMPAIGNS_CORE_1.6.0_ApiManager"

    /**
     * Function to sync ULink Clicks to Network.
     */
    fun syncUniversalLinkClicks(request: UniversalLinkClickTrackRequestData): NetworkResponse =
        try {
            sdkInstance.logger.log {
                "$tag syncUniversalLinkClicks(): "
            }
            // appendEncodedPath adds the path as given, without encoding it again.
            val baseUrl = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v1/sdk/track/click")
                .build()
            // The payload is cast to JsonObject, so it must serialize as a JSON object; anything
            // else throws ClassCastException, which the catch below handles. The request headers
            // are added after the body.
            val requestBuilder =
                getBaseRequestBuilder(
                    baseUrl = baseUrl,
                    requestType = RequestType.POST,
                    sdkInstance = sdkInstance,
                    networkDataEncryptionKey = request.networkDataEncryptionKey,
                    interceptorRequestHandlers = interceptorRequestHandlers,
                    false
                )
                    .addBody(
                        getDefaultJsonSerializer().encodeToJsonElement(
                            UniversalClickTrackPayload.serializer(),
                            request.payload
                        ) as JsonObject
                    )
                    .addHeaders(request.headers)
            val restClient = RestClient(requestBuilder = requestBuilder.build(), sdkInstance)
            restClient.executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) {
                "$tag syncUniversalLinkClicks(): "
            }
            // Errors from building the URI, serializing or executing the request all end here as
            // the same failure value, so only the log shows which step failed.
            ResponseFailure(-100, "")
        }

}
