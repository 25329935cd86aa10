/*
 * Drives the module's state observer through StateNotifier and checks what it leaves in storage.
 * setUpInstanceWithData registers the handler, then seeds one click row, previous identifiers and
 * an update time. announce publishes a state and waits for the task handler, so async handling has
 * finished before storedData reads the row count, the previous identifiers and the update time.
 * SDK disabling and data-tracking opt-out must clear all three. Other states must keep them, and
 * de-initialising replaces only the cached objects.
 */
package com.moengage.campaigns.core.internal.observers

import com.moengage.campaigns.clickRows
import com.moengage.campaigns.context
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.campaigns.insertClickRow
import com.moengage.campaigns.loadHandler
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.BaseData
import com.moengage.core.internal.notifier.StateNotifier
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateAttributes
import com.moengage.core.internal.notifier.state.UserStateData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignsStateObserverTest {

    private fun setUpInstanceWithData(): SdkInstance = newSdkInstance().also { sdkInstance ->
        loadHandler().setup(context, sdkInstance)
        sdkInstance.insertClickRow("c1")
        CampaignsCoreRepository.repository(sdkInstance, context).run {
            savePreviousUserIdentifiers(mapOf("uid" to "u1"))
            saveUserIdentifierUpdateTime(1000)
        }
    }

    private fun SdkInstance.announce(data: BaseData) {
        StateNotifier.notifyObservers(instanceMeta.instanceId, data)
        // Waiting on the task handler covers states handled async; inline ones have already run by
        // this point.
        taskHandler.awaitIdle()
    }

    /** The click rows, previous identifiers and their update time that the instance holds. */
    private fun SdkInstance.storedData() = CampaignsCoreRepository.repository(this, context).let {
        Triple(clickRows().size, it.getPreviousUserIdentifiers(), it.getUserIdentifierUpdateTime())
    }

    @Test
    fun `SDK disable and data-tracking opt-out clear the click rows and previous identifiers, inline or async`() {
        // Each state and delivery mode gets a fresh seeded instance, so one case's clearing can't
        // hide a failure in another.
        for (state in listOf(SdkTrackingState.SDK_DISABLED, SdkTrackingState.DATA_TRACKING_OPTED_OUT)) {
            for (async in listOf(false, true)) {
                val sdkInstance = setUpInstanceWithData()
                sdkInstance.announce(SdkTrackingStateData(state, async))
                // Cleared data reads back as zero rows, an empty identifier map and an update time
                // of -1.
                assertEquals("$state async=$async", Triple(0, emptyMap<String, String>(), -1L), sdkInstance.storedData())
            }
        }
    }

    @Test
    fun `other states keep the data, and de-initialising drops only the cached handler and repository`() {
        val sdkInstance = setUpInstanceWithData()
        val stored = Triple(1, mapOf("uid" to "u1"), 1000L)
        for (state in listOf(SdkTrackingState.SDK_ENABLED, SdkTrackingState.DATA_TRACKING_OPTED_IN)) {
            sdkInstance.announce(SdkTrackingStateData(state, shouldHandleAsync = false))
        }
        // Every user state except USER_UN_REGISTERED, which the handler test shows clearing the
        // rows.
        for (state in UserState.entries - UserState.USER_UN_REGISTERED) {
            sdkInstance.announce(UserStateData(state, UserStateAttributes(emptyMap()), shouldHandleAsync = true))
        }
        assertEquals(stored, sdkInstance.storedData())
        val handler = UniversalLinkClickHandler.getInstance(sdkInstance)
        val repository = CampaignsCoreRepository.repository(sdkInstance, context)

        // De-initialising must replace the cached handler and repository, checked by identity,
        // while the stored data stays as it was.
        sdkInstance.announce(SdkTrackingStateData(SdkTrackingState.SDK_DE_INITIALISED, shouldHandleAsync = true))

        assertNotSame(handler, UniversalLinkClickHandler.getInstance(sdkInstance))
        assertNotSame(repository, CampaignsCoreRepository.repository(sdkInstance, context))
        assertEquals(stored, sdkInstance.storedData())
    }
}
