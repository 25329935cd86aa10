/*
 * Checks that getUserIdentifiers adds the saved previous identifiers to the current ones only
 * while the last identifier update is less than 15 minutes old.
 */
package com.moengage.campaigns.core.internal

import com.moengage.campaigns.context
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignsCoreInternalHelperTest {

    @Test
    fun `previous identifiers are attached only within 15 minutes of their update`() {
        val sdkInstance = newSdkInstance().apply { userUniqueId = "u2"; userIdentities = mapOf("email" to "b@x.example") }
        val repository = CampaignsCoreRepository.repository(sdkInstance, context)
        repository.savePreviousUserIdentifiers(mapOf("uid" to "u1"))
        val current = UserIdentifiers("u2", mapOf("email" to "b@x.example"), null)

        // 899,000 ms is one second inside the 900,000 ms of 15 minutes, so the previous
        // identifiers are attached.
        repository.saveUserIdentifierUpdateTime(System.currentTimeMillis() - 899_000)
        assertEquals(
            current.copy(previousUserIdentifiers = mapOf("uid" to "u1")),
            CampaignsCoreInternalHelper.getUserIdentifiers(context, sdkInstance)
        )

        // 900,001 ms is just past that window, so the result holds only the current id and
        // identities.
        repository.saveUserIdentifierUpdateTime(System.currentTimeMillis() - 900_001)
        assertEquals(current, CampaignsCoreInternalHelper.getUserIdentifiers(context, sdkInstance))
    }
}
