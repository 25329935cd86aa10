/*
 * Builds the request data that ApiManager posts for a universal-link click. It combines the stored
 * click with the SDK's init config, the app metadata and the given user and device ids. The
 * payload has three parts: identity metadata, tracking data made of the campaign info and click
 * timestamp, and optional debug metadata. The click's request id appears twice, as the
 * MOE-REQUEST-ID header and in the payload metadata.
 */
package com.moengage.campaigns.core.internal.repository.util

import com.moengage.campaigns.core.internal.model.ulink.UniversalClickTrackPayload
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.internal.model.AppMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject

/**
 * The instance's initConfig supplies the app id and the project id for every payload built here.
 */
internal class NetworkPayloadBuilder(private val sdkInstance: SdkInstance) {

    /**
     * The userId becomes the payload's uniqueId. The app version is the versionCode as text, so
     * versionCode 42 becomes "42". The os field is always "ANDROID".
     */
    fun buildUniversalLinkClickTrackRequestData(
        baseRequest: BaseRequest,
        clickMeta: UniversalLinkClickMeta,
        appMeta: AppMeta,
        userId: String,
        deviceUniqueId: String,
    ): UniversalLinkClickTrackRequestData {
        // The baseRequest and the header map are passed by position. The projectCode is null when
        // the project id is blank, so both "" and " " give null; any other value is sent as it is.
        return UniversalLinkClickTrackRequestData(
            baseRequest,
            mapOf("MOE-REQUEST-ID" to clickMeta.metaData.requestId),
            payload = UniversalClickTrackPayload(
                metaData = UniversalLinkClickTrackMetaData(
                    appId = sdkInstance.initConfig.appId,
                    requestId = clickMeta.metaData.requestId,
                    projectCode = if (sdkInstance.initConfig.projectConfig.projectId.isNotBlank()) sdkInstance.initConfig.projectConfig.projectId else null,
                    sdkVersion = CoreUtils.getSdkVersion().toString(),
                    appVersion = appMeta.versionCode.toString(),
                    os = "ANDROID",
                    uniqueId = userId,
                    deviceUniqueId = deviceUniqueId,
                ),
                trackingData = UniversalLinkClickTrackData(
                    campaignInfo = clickMeta.campaignInfo,
                    clickTimestamp = clickMeta.clickTimestamp
                ),
                debugMeta = if (clickMeta.debugMeta != null) {
                    // This runs only when debug data is present. The result is cast to JsonObject,
                    // so the debug data must serialize as a JSON object or the cast throws.
                    // Without debug data, the payload's debugMeta is null.
                    getDefaultJsonSerializer().encodeToJsonElement(
                        UniversalLinkClickDebugMetaData.serializer().nullable,
                        clickMeta.debugMeta
                    ) as JsonObject
                } else null
            )
        )
    }

}
