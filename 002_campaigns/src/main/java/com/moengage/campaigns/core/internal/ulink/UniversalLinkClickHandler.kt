/*
 * Records clicks on universal links that carry a non-blank "moeq" query parameter and uploads
 * them. handleIntent queues processIntent on the SDK task handler. processIntent stores a click
 * record and starts a sync. The sync reads stored clicks in batches and deletes each one the
 * server accepts. It stops at the first failure, which updates that click's retry count and
 * reasons and schedules another sync 180 to 300 seconds later on a one-thread scheduler. Moving to
 * the background shuts that scheduler down and syncs at once. handleIntent,
 * syncUniversalLinkClickData and scheduleRetry return early for any non-default instance.
 */
package com.moengage.campaigns.core.internal.ulink

import android.content.Context
import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkParams
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.executor.getThreadFactoryForInstance
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.serializers.toJsonElement
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonArray

/**
 * Clicks read from storage per fetch. The sync loop fetches again after each batch until storage
 * returns an empty list.
 */
private const val BATCH_SIZE = 100

/**
 * The failure check runs before the count is raised. A click's first failure takes retryCount from
 * 0 to 1. A click already at 1000 that fails again is deleted, so at most 1001 failed uploads are
 * made for it.
 */
private const val MAX_RETRY_COUNT = 1000

/**
 * Cap on distinct failure codes kept per click. When the list is full, its first entry is removed
 * before the new code is added.
 */
private const val MAX_RETRY_REASONS_SIZE = 5

private const val CLICK_TRACK_SYNC_JOB_ID = "TAG_CAMPAIGNS_CORE_CLICK_TRACK_SYNC"

private const val CLICK_TRACK_PROCESS_JOB_ID = "TAG_CAMPAIGNS_CORE_CLICK_TRACK_PROCESS_JOB_ID"

class UniversalLinkClickHandler private constructor(private val sdkInstance: SdkInstance) {
    private val tag = "CAMPAIGNS_CORE_1.6.0_UniversalLinkClickHandler"

    /**
     * Created lazily by scheduleRetry and shut down by onAppBackground. scheduleRetry builds a new
     * one when it finds it null or shut down.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Returns at once. The click is read and stored later on the task handler, and any exception
     * is logged, not thrown.
     */
    @WorkerThread
    internal fun handleIntent(context: Context, intentMetaData: IntentMetaData) {
        try {
            if (!sdkInstance.instanceMeta.isDefaultInstance) {
                sdkInstance.logger.log(message = {
                    "$tag handleIntent(): universal link can be used only with the default instance"
                })
                return
            }

            sdkInstance.taskHandler.submit(
                Job(CLICK_TRACK_PROCESS_JOB_ID, isSynchronous = false) {
                    processIntent(context, intentMetaData)
                }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, message = { "$tag handleIntent(): " })
        }
    }

    /**
     * Tracking is checked before the link is parsed, so nothing is stored while data tracking is
     * disabled. The stored record has no debug meta, which onSyncFailure and getUpdatedDebugMeta
     * read as zero retries.
     */
    private fun processIntent(context: Context, intentMetaData: IntentMetaData) {
        try {
            sdkInstance.logger.log(message = { "$tag processIntent():" })

            if (CampaignsCoreRepository.repository(sdkInstance, context).isDataTrackingDisabled()) {
                sdkInstance.logger.log(message = { "$tag processIntent(): data tracking disabled" })
                return
            }

            val params = getUniversalLinkParams(intentMetaData.intentUri)

            if (params == null) {
                sdkInstance.logger.log(message = { "$tag processIntent(): required param not available" })
                return
            }

            sdkInstance.logger.log(message = { "$tag processIntent(): extracted params $params" })

            CampaignsCoreRepository.repository(sdkInstance, context).addUniversalLinkClick(
                UniversalLinkClickMeta(
                    campaignInfo = params.campaignInfo,
                    clickTimestamp = currentMillis(),
                    debugMeta = null,
                    metaData = UniversalLinkClickMetaData(
                        requestId = CoreUtils.getRequestId()
                    )
                )
            )

            // Syncing straight after storing sends this click together with any earlier clicks
            // still pending.
            syncUniversalLinkClickData(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, message = { "$tag processIntent(): " })
        }
    }

    /**
     * Entry point for every sync. It is called after a click is stored, by each scheduled retry
     * and on app background. It only queues syncUniversalLinkClicksSynchronously as a job on the
     * task handler.
     */
    internal fun syncUniversalLinkClickData(context: Context) {
        try {
            sdkInstance.logger.log(message = { "$tag syncUniversalLinkClickData(): " })

            if (!sdkInstance.instanceMeta.isDefaultInstance) {
                sdkInstance.logger.log(message = {
                    "$tag syncUniversalLinkClickData(): universal link can be used only with the default instance"
                })
                return
            }

            sdkInstance.taskHandler.execute(
                Job(CLICK_TRACK_SYNC_JOB_ID, isSynchronous = true) {
                    syncUniversalLinkClicksSynchronously(context)
                }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, message = { "$tag syncUniversalLinkClickData(): " })
        }
    }

    private fun syncUniversalLinkClicksSynchronously(context: Context) {
        try {
            sdkInstance.logger.log(message = {
                "$tag syncUniversalLinkClicksSynchronously(): syncing pending click data "
            })

            val repository = CampaignsCoreRepository.repository(sdkInstance, context)
            // App meta is read once per run and reused for every click request in it.
            val appMeta = GlobalCache.getAppMeta(context)
            var pendingClicks: List<UniversalLinkClickMeta> = repository
                .getUniversalLinkClick(BATCH_SIZE)

            // Accepted clicks are deleted as they go, so each new fetch returns the next ones. The
            // loop ends when storage is empty or at the first failed response.
            while (pendingClicks.isNotEmpty()) {
                for (click in pendingClicks) {
                    sdkInstance.logger.log(message = {
                        "$tag syncUniversalLinkClicksSynchronously(): ${click.campaignInfo} syncing"
                    })
                    val apiResponse = repository.syncUniversalLinkClick(click, appMeta)

                    if (apiResponse is ResponseSuccess) {
                        sdkInstance.logger.log(message = {
                            "$tag syncUniversalLinkClicksSynchronously(): ${click.campaignInfo} synced"
                        })
                        // Deleting only after ResponseSuccess keeps a click stored until the
                        // server has accepted it.
                        repository.deleteUniversalLinkClick(click.id)
                    } else if (apiResponse is ResponseFailure) {
                        // Failure bookkeeping and the retry schedule happen before returning, so
                        // the failed click and every later one remain stored for the next run.
                        onSyncFailure(context, click, apiResponse.errorCode)

                        // stop sync, do not proceed to next click data
                        sdkInstance.logger.log(2, message = {
                            "$tag syncUniversalLinkClicksSynchronously(): ${click.campaignInfo}" +
                                " syncing failed,  skipping remaining click data"
                        })
                        return
                    }
                }
                pendingClicks = repository.getUniversalLinkClick(BATCH_SIZE)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, message = {
                "$tag syncUniversalLinkClicksSynchronously(): "
            })
        }
    }

    /**
     * Decides whether a failed click is retried or dropped. Example: a click with retryCount 3
     * that fails with code 500 is stored with retryCount 4, 500 is added to its reasons, and a
     * retry sync is scheduled.
     */
    private fun onSyncFailure(
        context: Context,
        clickMeta: UniversalLinkClickMeta,
        failureCode: Int
    ) {
        sdkInstance.logger.log(message = {
            "$tag onSyncFailure(): $clickMeta failed with error code $failureCode"
        })

        val repository = CampaignsCoreRepository.repository(sdkInstance, context)
        val debugMeta = clickMeta.debugMeta

        // A click with no debug meta has never failed and counts as 0.
        if ((debugMeta?.retryCount ?: 0) >= MAX_RETRY_COUNT) {
            sdkInstance.logger.log(message = { "$tag onSyncFailure(): dropping ${clickMeta.campaignInfo}" })
            repository.deleteUniversalLinkClick(clickMeta.id)
        } else {
            val updatedDebugMeta = getUpdatedDebugMeta(debugMeta, failureCode)
            sdkInstance.logger.log(message = {
                "$tag onSyncFailure(): updated debug meta $updatedDebugMeta"
            })
            // The updated copy replaces the stored record, so the next run sends it with its new
            // retry data.
            repository.updateUniversalLinkClick(clickMeta.copy(debugMeta = updatedDebugMeta))
            scheduleRetry(context)
        }
    }

    internal fun scheduleRetry(context: Context) {
        try {
            sdkInstance.logger.log(message = { "$tag scheduleRetry(): " })
            if (!sdkInstance.instanceMeta.isDefaultInstance) {
                sdkInstance.logger.log(message = {
                    "$tag scheduleRetry(): universal link can be used only with the default instance"
                })
                return
            }
            // No timer is kept in the background. onAppBackground runs a sync directly instead.
            if (MoEAppStateHelper.isAppBackground()) {
                sdkInstance.logger.log(message = {
                    "$tag scheduleRetry(): scheduling retry not required in background"
                })
                return
            }
            // Covers both the first retry and any retry after onAppBackground has shut the
            // scheduler down.
            if (scheduler == null || scheduler?.isShutdown == true) {
                val threadFactory = getThreadFactoryForInstance(
                    "CampaignsCore-UniversalLinkClickRetrySync",
                    sdkInstance
                )
                scheduler = Executors.newScheduledThreadPool(1, threadFactory)
            }

            // The inclusive range gives a delay of 180 to 300 seconds.
            val retrySeconds = (180L..300L).random()
            sdkInstance.logger.log(message = {
                "$tag scheduleRetry(): scheduling retry sync after $retrySeconds seconds"
            })
            // Each call queues one more delayed sync. Tasks queued earlier stay queued.
            scheduler?.schedule({ syncUniversalLinkClickData(context) }, retrySeconds, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, message = { "$tag scheduleRetry(): " })
        }
    }

    /**
     * Builds new debug data with the count raised by one and the reason list updated. Example:
     * reasons [500,502,503,504,429] with failure 401 drop 500 and become [502,503,504,429,401].
     * Reasons [500,503] with failure 503 stay [500,503]. A full list that already holds the code
     * loses its first entry and keeps four.
     */
    @VisibleForTesting
    internal fun getUpdatedDebugMeta(
        debugMeta: UniversalLinkClickDebugMetaData?,
        failureCode: Int
    ): UniversalLinkClickDebugMetaData {
        sdkInstance.logger.log(message = { "$tag getUpdatedDebugMeta(): $debugMeta" })

        return UniversalLinkClickDebugMetaData(
            retryCount = (debugMeta?.retryCount ?: 0) + 1,
            retryReason = buildJsonArray {
                val failureReason = debugMeta?.retryReason?.toMutableList() ?: mutableListOf()
                if (failureReason.size == MAX_RETRY_REASONS_SIZE) {
                    failureReason.removeAt(0)
                }
                // A code already in the list is not added again, so the list holds distinct codes.
                if (!failureReason.contains(failureCode.toJsonElement())) {
                    failureReason.add(failureCode.toJsonElement())
                }
                failureReason.forEach { this.add(it) }
            }
        )
    }

    /**
     * Returns null for a null URI, a missing "moeq" parameter or a blank value. Otherwise the raw
     * value becomes the campaign info.
     */
    @VisibleForTesting
    internal fun getUniversalLinkParams(uri: Uri?): UniversalLinkParams? {
        sdkInstance.logger.log(message = { "$tag getUniversalLinkParams(): " })

        uri?.getQueryParameter("moeq")
            ?.let {
                if (it.isNotBlank()) {
                    sdkInstance.logger.log(message = {
                        "$tag getUniversalLinkParams(): param available, campaignInfo = $it"
                    })
                    return UniversalLinkParams(it)
                }
            }

        sdkInstance.logger.log(message = {
            "$tag getUniversalLinkParams(): required param not available returning null"
        })

        return null
    }

    /**
     * The scheduler is shut down before the sync is queued, so scheduleRetry builds a fresh one on
     * its next foreground call.
     */
    internal fun onAppBackground(context: Context) {
        try {
            sdkInstance.logger.log(message = { "$tag onAppBackground(): " })
            scheduler?.shutdown()
            syncUniversalLinkClickData(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, message = { "$tag onAppBackground(): " })
        }
    }

    companion object {
        /**
         * Keeps one handler per instance id, so each instance reuses the same handler and
         * scheduler.
         */
        private val instanceProvider = CachedInstanceProvider<UniversalLinkClickHandler>()

        internal fun getInstance(sdkInstance: SdkInstance): UniversalLinkClickHandler {
            return instanceProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                UniversalLinkClickHandler(sdkInstance)
            }
        }

        /**
         * Removes the cached handler. The next getInstance call for this id creates a new one.
         */
        internal fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }

        @VisibleForTesting
        internal fun clearInstances() {
            instanceProvider.clear()
        }
    }
}
