/*
 * Validates personalization attribute maps and turns them into analytics events for one SDK
 * instance. Both tracking functions wrap their work in a Job submitted to the instance's task
 * handler. Inside the job, a map that passes its validator is converted by attributesToProperties
 * and sent through MoEAnalyticsHelper.trackEvent under the instance id. A map that fails goes to
 * validate instead. An offering click can also queue an experience click event.
 */
package com.moengage.campaigns.personalize.internal

import android.content.Context
import com.moengage.campaigns.core.internal.utils.attributesToProperties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance

private const val TAG = "CAMPAIGNS_CORE_1.3.1_Utils"

internal fun trackExperienceEvent(
    context: Context,
    sdkInstance: SdkInstance,
    eventName: String,
    attributes: List<Map<String, Any?>>,
    isInteractive: Boolean = false
) {
    sdkInstance.taskHandler.submit(
        Job(TAG_TRACK_EXPERIENCE_EVENT, false) {
            try {
                sdkInstance.logger.log {
                    "$TAG trackExperienceEvent(): eventName: $eventName, will track ${attributes.size} events"
                }
                // Maps are checked one by one, so [valid, missing cid, valid] tracks two events
                // and sends the middle map to validate. A throw inside the loop is caught outside
                // it, which ends the remaining iterations.
                for (attribute in attributes) {
                    sdkInstance.logger.log {
                        "$TAG trackExperienceEvent(): attributes: $attribute"
                    }
                    if (isValidExperience(attribute)) {
                        MoEAnalyticsHelper.trackEvent(
                            context,
                            eventName,
                            attributesToProperties(attribute, isInteractive),
                            sdkInstance.instanceMeta.instanceId
                        )
                    } else {
                        validate(UnsupportedOperationException("Invalid `experience_context` attributes, one or more keys are missing"))
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.ERROR, t) { "$TAG trackExperienceEvent(): " }
            }
        }
    )

}

/**
 * Only key presence is checked, not values: {"experience": "x", "cid": null} passes, while a map
 * lacking either key fails.
 */
internal fun isValidExperience(attributes: Map<String, Any?>): Boolean {
    return attributes.containsKey(MANDATORY_EXPERIENCE_KEY_EXPERIENCE) &&
            attributes.containsKey(MANDATORY_EXPERIENCE_KEY_CID)
}

/**
 * Tracks one offering event. For MOE_OFFERING_CLICKED it may also queue a
 * MOE_PERSONALIZATION_MESSAGE_CLICKED event that carries the same isInteractive flag.
 */
internal fun trackOfferingEvent(
    context: Context,
    sdkInstance: SdkInstance,
    eventName: String,
    offeringAttributes: Map<String, Any?>,
    isInteractive: Boolean = false,
    experienceAttribute: Map<String, Any?>? = null
) {
    // This catch covers submitting and the experience event; failures inside the job are caught by
    // the inner catch.
    try {
        sdkInstance.taskHandler.submit(
            Job(TAG_TRACK_OFFERING_EVENT, false) {
                try {
                    sdkInstance.logger.log {
                        "$TAG trackOfferingEvent(): eventName: $eventName, will track ${offeringAttributes.size}, events attributes: $offeringAttributes"
                    }

                    if (isValidOffering(offeringAttributes)) {
                        MoEAnalyticsHelper.trackEvent(
                            context,
                            eventName,
                            attributesToProperties(offeringAttributes, isInteractive),
                            sdkInstance.instanceMeta.instanceId
                        )
                    } else {
                        validate(UnsupportedOperationException("Invalid `offering_context` attributes, one or more keys are missing"))
                    }
                } catch (t: Throwable) {
                    sdkInstance.logger.log(Logger.ERROR, t) { "$TAG trackOfferingEvent(): " }
                }
            }
        )
        // The offering map is validated only inside the job, so this runs whether or not it is
        // valid. A null or empty experience map queues nothing.
        if (eventName == "MOE_OFFERING_CLICKED" && !experienceAttribute.isNullOrEmpty()) {
            trackExperienceEvent(
                context,
                sdkInstance,
                eventName = "MOE_PERSONALIZATION_MESSAGE_CLICKED",
                attributes = listOf(experienceAttribute),
                isInteractive = isInteractive
            )
        }
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t) { "$TAG trackOfferingEvent(): " }
    }
}

/**
 * All five keys must be present, though values may be null. A map with only the three offering
 * keys fails because both decision-policy keys are missing.
 */
internal fun isValidOffering(attributes: Map<String, Any?>): Boolean {
    return attributes.containsKey(MANDATORY_OFFERING_KEY_ID) &&
            attributes.containsKey(MANDATORY_OFFERING_KEY_NAME) &&
            attributes.containsKey(MANDATORY_OFFERING_KEY_TYPE) &&
            attributes.containsKey(MANDATORY_DECISION_POLICY_KEY_ID) &&
            attributes.containsKey(MANDATORY_DECISION_POLICY_KEY_NAME)
}
