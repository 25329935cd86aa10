/*
 * Builds the user identifiers for campaign requests, adding the stored previous identifiers only
 * when the last identifier update is recent.
 */
package com.moengage.campaigns.core.internal

import android.content.Context
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.core.internal.data.getUserIdentifiers as getDataUserIdentifiers
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.utils.currentMillis

internal object CampaignsCoreInternalHelper {

    fun getUserIdentifiers(
        context: Context,
        sdkInstance: SdkInstance,
    ): UserIdentifiers {
        // The stored update time is compared in milliseconds against currentMillis(), and 900000
        // ms is the 15-minute window. For example, an update at 1,000,000 keeps previous
        // identifiers attached through currentMillis 1,900,000 inclusive.
        val userIdentifierUpdateTime = CampaignsCoreRepository.repository(sdkInstance, context).getUserIdentifierUpdateTime()
        // Previous identifiers are attached only within 15 minutes of the last identifier update
        return if (userIdentifierUpdateTime + 900000 >= currentMillis()) {
            // copy keeps every field from the core identifiers and overrides only
            // previousUserIdentifiers.
            getDataUserIdentifiers(
                context = context,
                sdkInstance = sdkInstance,
            ).copy(
                previousUserIdentifiers = CampaignsCoreRepository.repository(sdkInstance, context).getPreviousUserIdentifiers(),
            )
        } else {
            // Outside the window, the core identifiers are returned without the repository's
            // previous identifiers.
            getDataUserIdentifiers(
                context = context,
                sdkInstance = sdkInstance,
            )
        }
    }
}
