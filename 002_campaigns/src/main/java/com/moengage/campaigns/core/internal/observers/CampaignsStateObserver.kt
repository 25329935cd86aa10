/*
 * Reacts to app lifecycle, SDK tracking and user state notifications for one SDK instance. It
 * either syncs or hands off universal link click data, clears the campaigns repository, or removes
 * the instance's handler and repository entries. Each of the three onStateChange overloads
 * switches on the state and routes the chosen work through handleStateObserverTask. There, the
 * notification's shouldHandleAsync flag decides whether the work runs inline or on the instance's
 * task handler. The handler and repository are looked up by instance on each call, so the observer
 * keeps no state beyond its context and instance.
 */
package com.moengage.campaigns.core.internal.observers

import android.content.Context
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.BaseData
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
 * Observes app, SDK tracking and user state changes for the Campaigns Module.
 */
public class CampaignsStateObserver(private val context: Context, private val sdkInstance: SdkInstance) :
    AppStateObserver, SdkTrackingStateObserver, UserStateObserver {

    private val tag = "CAMPAIGNS_CORE_1.4.0_CampaignsStateObserver"

    override fun onStateChange(data: AppStateData) {
        sdkInstance.logger.log(message = { "$tag onStateChange() : $data" })
        when (data.state) {
            AppState.ON_BACKGROUND -> {
                handleStateObserverTask(data) {
                    UniversalLinkClickHandler.getInstance(sdkInstance).onAppBackground(context.applicationContext)
                }
            }

            AppState.ON_FOREGROUND -> {
                handleStateObserverTask(data) {
                    UniversalLinkClickHandler.getInstance(sdkInstance)
                        .syncUniversalLinkClickData(context.applicationContext)
                }
            }
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        sdkInstance.logger.log(message = { "$tag onStateChange() : " })
        when (data.state) {
            // Disabling the SDK and opting out of data tracking both wipe stored campaign data;
            // every other tracking state reaches the empty else branch.
            SdkTrackingState.SDK_DISABLED,
            SdkTrackingState.DATA_TRACKING_OPTED_OUT -> {
                handleStateObserverTask(data) {
                    CampaignsCoreRepository.repository(sdkInstance, context).clearData()
                }
            }

            // De-initialisation only drops the cached objects and does not call clearData, so
            // stored campaign data is left in place.
            SdkTrackingState.SDK_DE_INITIALISED -> {
                handleStateObserverTask(data) {
                    deInitialiseModule()
                }
            }

            else -> {
                //ignore
            }
        }
    }

    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log(message = { "$tag onStateChange() : $data" })
        when (data.state) {
            // Only unregistration clears data; any other user state is ignored.
            UserState.USER_UN_REGISTERED -> {
                handleStateObserverTask(data) {
                    CampaignsCoreRepository.repository(sdkInstance, context).clearData()
                }
            }

            else -> {
                //ignore
            }
        }
    }

    /**
     * Runs [block] right away unless the state data asks for async handling,
     * in which case it is submitted to the SDK task handler.
     */
    private fun handleStateObserverTask(data: BaseData, block: () -> Unit) {
        // When shouldHandleAsync is false, the block runs on the notifying thread and finishes
        // before onStateChange returns.
        if (!data.shouldHandleAsync) {
            block()
            return
        }
        // On the async path the block is queued and onStateChange returns at once, so when it runs
        // is up to the task handler.
        sdkInstance.taskHandler.submitRunnable { block() }
    }

    private fun deInitialiseModule() {
        try {
            sdkInstance.logger.log(message = { "$tag deInitialiseModule(): " })
            // Both removals are keyed by instance id; if the first throws, the second is skipped
            // and the throwable is only logged.
            UniversalLinkClickHandler.removeInstance(sdkInstance.instanceMeta.instanceId)
            CampaignsCoreRepository.removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, throwable, message = { "$tag deInitialiseModule() : " })
        }
    }
}
