/*
 * Checks the module handler as created by name: its single module descriptor, and that setup
 * subscribes an observer for the instance. The second check announces a user-unregistered state
 * through StateNotifier and expects the seeded click row to be wiped.
 */
package com.moengage.campaigns.core.internal

import com.moengage.campaigns.clickRows
import com.moengage.campaigns.context
import com.moengage.campaigns.insertClickRow
import com.moengage.campaigns.loadHandler
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.notifier.StateNotifier
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateAttributes
import com.moengage.core.internal.notifier.state.UserStateData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignsCoreHandlerImplTest {

    @Test
    fun `the handler loaded by name reports one enabled module`() {
        // The version string is compared literally, so a change of module version must be mirrored
        // here.
        assertEquals(listOf(ModuleInfo("campaigns-core", "1.6.0", true)), loadHandler().getModuleInfo())
    }

    @Test
    fun `setup registers the observer so that a state the host announces reaches it`() {
        val sdkInstance = newSdkInstance()
        sdkInstance.insertClickRow("c1")

        loadHandler().setup(context, sdkInstance)
        // The state is delivered with shouldHandleAsync false, and the test reads the rows right
        // after it without waiting on the task handler.
        StateNotifier.notifyObservers(
            sdkInstance.instanceMeta.instanceId,
            UserStateData(UserState.USER_UN_REGISTERED, UserStateAttributes(emptyMap()), shouldHandleAsync = false)
        )

        // An empty table means the observer removed the row seeded before setup.
        assertEquals(emptyList<Any>(), sdkInstance.clickRows())
    }
}
