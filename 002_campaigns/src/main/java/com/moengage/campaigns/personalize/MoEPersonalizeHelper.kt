package com.moengage.campaigns.personalize

import android.content.Context
import com.moengage.campaigns.personalize.internal.trackExperienceEvent
import com.moengage.campaigns.personalize.internal.trackOfferingEvent
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger

/**
 * This class helps to send personalization data to analytics. 
 */
object MoEPersonalizeHelper {

    private val tag = "CAMPAIGNS_CORE_1.3.1_MoEPersonalizeHelper"

    /**
     * This API helps to send personalization message shown event to analytics.
     *
     * @param context Holds the context used to initialize SDK.
     * @param experienceAttributes Holds the experience information as attributes.
     * @param workspaceId Workspace instance the SDK is configured with.
     */
    @JvmOverloads
    fun experienceShown(context: Context, experienceAttributes: Map<String, Any?>, workspaceId: String? = null) {
        // If no SDK instance resolves for workspaceId, the call only logs and returns; nothing is
        // queued or tracked. The same guard opens every method here.
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: run {
            Logger.print { "$tag experienceShown() : workspaceId is invalid" }
            return
        }
        // Wrapping the single map in a list sends exactly one event through the same per-map
        // validation as the list overload.
        trackExperienceEvent(
            context = context,
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_SHOWN",
            attributes = listOf(experienceAttributes)
        )
    }

    /**
     * This API helps to send personalization message shown event to analytics.
     *
     * @param context Holds the context used to initialize SDK.
     * @param experienceAttributes Holds the list of experience information as attributes.
     * @param workspaceId Workspace instance the SDK is configured with.
     */
    @JvmOverloads
    fun experienceShown(context: Context, experienceAttributes: List<Map<String, Any?>>, workspaceId: String? = null) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: run {
            Logger.print { "$tag experienceShown() : workspaceId is invalid" }
            return
        }
        // One event per map. A map missing a mandatory key is skipped while the rest still track,
        // and an empty list tracks nothing.
        trackExperienceEvent(
            context = context,
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_SHOWN",
            attributes = experienceAttributes
        )
    }

    /**
     * This API helps to send personalization message clicked event to analytics.
     *
     * @param context Holds the context used to initialize SDK.
     * @param experienceAttributes Holds the experience information as attributes.
     * @param workspaceId Workspace instance the SDK is configured with.
     */
    @JvmOverloads
    fun experienceClicked(context: Context, experienceAttributes: Map<String, Any?>, workspaceId: String? = null) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: run {
            Logger.print { "$tag experienceClicked() : workspaceId is invalid" }
            return
        }
        // isInteractive = true is what sets clicks apart from shown events when attributes are
        // turned into properties.
        trackExperienceEvent(
            context = context,
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_CLICKED",
            attributes = listOf(experienceAttributes),
            isInteractive = true
        )
    }

    /**
     * This API helps to send personalization message clicked event to analytics.
     *
     * @param context Holds the context used to initialize SDK.
     * @param experienceAttributes Holds the list of experience information as attributes.
     * @param workspaceId Workspace instance the SDK is configured with.
     */
    @JvmOverloads
    fun experienceClicked(context: Context, experienceAttributes: List<Map<String, Any?>>, workspaceId: String? = null) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: run {
            Logger.print { "$tag experienceClicked() : workspaceId is invalid" }
            return
        }
        trackExperienceEvent(
            context = context,
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_CLICKED",
            attributes = experienceAttributes,
            isInteractive = true
        )
    }

    /**
     * This API helps to send offering shown event to analytics.
     *
     * @param context Holds the context used to initialize SDK.
     * @param offeringAttribute Holds the offering information as attributes.
     * @param workspaceId Workspace instance the SDK is configured with.
     */
    @JvmOverloads
    fun offeringShown(context: Context, offeringAttribute: Map<String, Any?>, workspaceId: String? = null) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: run {
            Logger.print { "$tag offeringShown() : workspaceId is invalid" }
            return
        }
        // A shown offering never carries an experience event; only the clicked event name triggers
        // one.
        trackOfferingEvent(
            context = context,
            sdkInstance = sdkInstance,
            eventName = "MOE_OFFERING_SHOWN",
            offeringAttributes = offeringAttribute
        )
    }

    /**
     * This API helps to send offering clicked event to analytics.
     *
     * @param context Holds the context used to initialize SDK.
     * @param offeringAttribute Holds the offering information for which the SDK will send offering clicked events.
     * @param experienceAttribute Holds the experience information associated with offerings. SDK will track experience
     * clicked event along with offering clicked event.
     * @param workspaceId Workspace instance the SDK is configured with.
     */
    @JvmOverloads
    fun offeringClicked(
        context: Context,
        offeringAttribute: Map<String, Any?>,
        experienceAttribute: Map<String, Any?>? = null,
        workspaceId: String? = null
    ) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId) ?: run {
            Logger.print { "$tag offeringClicked() : workspaceId is invalid" }
            return
        }
        // The experience click is tracked only when experienceAttribute is non-null and non-empty.
        // It is queued even if the offering attributes fail validation, so the two events succeed
        // or fail independently.
        trackOfferingEvent(
            context = context,
            sdkInstance = sdkInstance,
            eventName = "MOE_OFFERING_CLICKED",
            offeringAttributes = offeringAttribute,
            isInteractive = true,
            experienceAttribute = experienceAttribute
        )
    }
}
