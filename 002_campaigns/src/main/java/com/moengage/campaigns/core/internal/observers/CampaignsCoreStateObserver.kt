/*
 * Reacts to app lifecycle, tracking and user-state notifications for one SDK instance. On
 * background it passes click data to the universal-link handler, on foreground it syncs that data,
 * and on disable, opt-out or un-registration it clears the campaigns repository. Each
 * onStateChange overload uses shouldHandleAsync to choose between running its handler on the
 * caller's thread or on the instance's task handler. The handler then switches on the state.
 */
package com.moengage.campaigns.core.internal.observers

import android.content.Context
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver

/**
 * Keeps only the context and instance it was built with, and fetches the link handler and
 * repository afresh on each event, so no state carries over between calls.
 */
internal class CampaignsCoreStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : AppStateObserver, SdkTrackingStateObserver, UserStateObserver {

    private val tag = "CAMPAIGNS_CORE_1.3.0_CampaignsCoreStateObserver"

    override fun onStateChange(data: AppStateData) {
        sdkInstance.logger.log { "$tag onStateChange() : $data" }

        // When true, the work is queued and this method returns before it runs. When false, the
        // handler finishes on the caller's thread before this returns.
        if (data.shouldHandleAsync) {
            sdkInstance.taskHandler.submitRunnable {
                handleAppStateChange(data)
            }
        } else {
            handleAppStateChange(data)
        }
    }

    private fun handleAppStateChange(data: AppStateData) {
        sdkInstance.logger.log { "$tag handleAppStateChange() : $data" }
        // Passes the application context instead of the stored context.
        when (data.state) {
            AppState.ON_BACKGROUND -> {
                UniversalLinkClickHandler.getInstance(sdkInstance)
                    .onAppBackground(context.applicationContext)
            }

            AppState.ON_FOREGROUND -> {
                UniversalLinkClickHandler.getInstance(sdkInstance)
                    .syncUniversalLinkClickData(context.applicationContext)
            }
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        sdkInstance.logger.log { "$tag onStateChange() : " }

        // Same async-or-inline rule as the app-state overload.
        if (data.shouldHandleAsync) {
            sdkInstance.taskHandler.submitRunnable {
                handleSdkTrackingStateChange(data)
            }
        } else {
            handleSdkTrackingStateChange(data)
        }
    }

    private fun handleSdkTrackingStateChange(data: SdkTrackingStateData) {
        sdkInstance.logger.log { "$tag handleSdkTrackingStateChange() : ${data.state}" }
        when (data.state) {
            // Disabling the SDK and opting out of tracking both wipe stored campaign data. Every
            // other tracking state does nothing.
            SdkTrackingState.SDK_DISABLED, SdkTrackingState.DATA_TRACKING_OPTED_OUT -> CampaignsCoreRepository.repository(
                sdkInstance, context
            ).clearData()

            else -> Unit // no op
        }
    }

    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log { "$tag onStateChange() : $data" }

        // Same async-or-inline rule as the other overloads.
        if (data.shouldHandleAsync) {
            sdkInstance.taskHandler.submitRunnable {
                handleUserStateChange(data)
            }
        } else {
            handleUserStateChange(data)
        }
    }

    private fun handleUserStateChange(data: UserStateData) {
        sdkInstance.logger.log { "$tag handleUserStateChange() : $data" }
        when (data.state) {
            // Only un-registration clears data. Every other user state leaves the repository
            // untouched.
            UserState.USER_UN_REGISTERED -> CampaignsCoreRepository.repository(sdkInstance, context).clearData()
            else -> Unit // no op
        }
    }
}
