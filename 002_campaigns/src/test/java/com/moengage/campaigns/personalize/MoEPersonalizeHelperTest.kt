/*
 * Checks MoEPersonalizeHelper's tracking of experience and offering events, both shown and
 * clicked. Events are read back through MoEAnalyticsHelper.getTrackedEvents for an instance, after
 * its task handler is idle. Calls without a workspace id go to the default instance that
 * newSdkInstance creates. Across these tests, the boolean in TrackedEvent is true only for click
 * events. Rejected maps are counted through the shared validationFailures list, so only the growth
 * during a test is compared.
 */
package com.moengage.campaigns.personalize

import com.moengage.campaigns.context
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.analytics.MoEAnalyticsHelper.TrackedEvent
import com.moengage.core.internal.debugger.validationFailures
import com.moengage.core.internal.model.SdkInstance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoEPersonalizeHelperTest {

    /**
     * cid and experience are the mandatory keys. The extra key with a null value is passed on as
     * it is in the tracked attributes.
     */
    private val experience = mapOf("cid" to "c1", "experience" to "Banner", "extra" to null)

    /**
     * All five keys are mandatory: removing any one of them rejects the map, as the count of
     * failures below shows.
     */
    private val offering = mapOf(
        "moe_offering_id" to "o1", "moe_offering_name" to "Ten off", "moe_offering_type" to "coupon",
        "moe_decision_policy_id" to "p1", "moe_decision_policy_name" to "New users"
    )

    private fun SdkInstance.trackedEvents(): List<TrackedEvent> {
        taskHandler.awaitIdle()
        return MoEAnalyticsHelper.getTrackedEvents(instanceMeta.instanceId)
    }

    @Test
    fun `shown and clicked events reach the host's analytics with their attributes`() {
        val sdkInstance = newSdkInstance()

        MoEPersonalizeHelper.experienceShown(context, experience)
        MoEPersonalizeHelper.experienceClicked(context, listOf(experience))
        MoEPersonalizeHelper.offeringShown(context, offering)
        MoEPersonalizeHelper.offeringClicked(context, offering)

        assertEquals(
            listOf(
                TrackedEvent("MOE_PERSONALIZATION_MESSAGE_SHOWN", experience, false),
                TrackedEvent("MOE_PERSONALIZATION_MESSAGE_CLICKED", experience, true),
                TrackedEvent("MOE_OFFERING_SHOWN", offering, false),
                TrackedEvent("MOE_OFFERING_CLICKED", offering, true),
            ),
            sdkInstance.trackedEvents()
        )
    }

    @Test
    fun `a map that lacks a mandatory key is skipped and reported while the rest of its list is tracked`() {
        val sdkInstance = newSdkInstance()
        // validationFailures is shared, so only the failures added during this test are counted.
        val failuresBefore = validationFailures.size
        // Two maps each lack one mandatory key, followed by the valid one. The list therefore
        // yields one event and two failures.
        val experiences = listOf("cid", "experience").map { experience - it } + experience

        MoEPersonalizeHelper.experienceShown(context, experiences)
        for (key in offering.keys) MoEPersonalizeHelper.offeringShown(context, offering - key)
        // A mandatory key present with a null value still passes and is tracked with that null.
        MoEPersonalizeHelper.offeringShown(context, offering + ("moe_offering_id" to null))

        assertEquals(
            listOf(
                TrackedEvent("MOE_PERSONALIZATION_MESSAGE_SHOWN", experience, false),
                TrackedEvent("MOE_OFFERING_SHOWN", offering + ("moe_offering_id" to null), false),
            ),
            sdkInstance.trackedEvents()
        )
        // Two failures come from the experience list and one from each of the five offering keys,
        // seven in all.
        assertEquals(2 + offering.size, validationFailures.size - failuresBefore)
    }

    @Test
    fun `an offering click tracks the experience click only with a non-empty experience map`() {
        val sdkInstance = newSdkInstance()

        // An empty experience map tracks only the offering click.
        MoEPersonalizeHelper.offeringClicked(context, offering, emptyMap())
        // The offering without moe_offering_type is rejected, yet the experience click is still
        // tracked, so the two maps are validated independently.
        MoEPersonalizeHelper.offeringClicked(context, offering - "moe_offering_type", experience)

        assertEquals(
            listOf(
                TrackedEvent("MOE_OFFERING_CLICKED", offering, true),
                TrackedEvent("MOE_PERSONALIZATION_MESSAGE_CLICKED", experience, true),
            ),
            sdkInstance.trackedEvents()
        )
    }

    @Test
    fun `a workspace id with no SDK instance tracks nothing, another is tracked on its own instance`() {
        val defaultInstance = newSdkInstance()
        val other = newSdkInstance(isDefault = false)

        // An unknown workspace id tracks nothing, including on the default instance.
        MoEPersonalizeHelper.experienceShown(context, experience, "no-such-workspace")
        MoEPersonalizeHelper.offeringClicked(context, offering, experience, "no-such-workspace")
        // A workspace id equal to the other instance's id routes the event to that instance alone.
        MoEPersonalizeHelper.offeringShown(context, offering, other.instanceMeta.instanceId)

        assertEquals(emptyList<TrackedEvent>(), defaultInstance.trackedEvents())
        assertEquals(listOf(TrackedEvent("MOE_OFFERING_SHOWN", offering, false)), other.trackedEvents())
    }
}
