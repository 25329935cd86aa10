/*
 * Stores and syncs universal-link click records for one SDK instance, combining the local and
 * remote repositories. The class exposes both repository interfaces by delegation. Its own methods
 * convert UniversalLinkClickMeta to and from the stored entity with ModelMapper before calling the
 * delegated overloads. Syncing builds a request payload from the base request, the current user id
 * and the device unique id, then hands it to the remote overload. The companion caches one
 * instance per instance id and wires the interceptors, ApiManager and data accessor inside the
 * factory block.
 */
package com.moengage.campaigns.core.internal.repository

import android.content.Context
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.repository.local.LocalRepository
import com.moengage.campaigns.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.campaigns.core.internal.repository.remote.ApiManager
import com.moengage.campaigns.core.internal.repository.remote.RemoteRepository
import com.moengage.campaigns.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.campaigns.core.internal.repository.util.ModelMapper
import com.moengage.campaigns.core.internal.repository.util.NetworkPayloadBuilder
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.AppMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.state.isOperational

/**
 * The constructor is private, so instances come only from repository(), which keys them by
 * instance id.
 */
internal class CampaignsCoreRepository private constructor(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) : LocalRepository by localRepository, RemoteRepository by remoteRepository {

    private val tag = "CAMPAIGNS_CORE_1.6.0_CampaignsCoreRepository"

    /**
     * Throws NetworkRequestDisabledException when the SDK instance is not operational, before any
     * payload is built or any request is sent.
     */
    fun syncUniversalLinkClick(universalLinkClickMeta: UniversalLinkClickMeta, appMeta: AppMeta): NetworkResponse {
        sdkInstance.logger.log { "$tag syncUniversalLinkClick(): $universalLinkClickMeta" }

        if (!sdkInstance.isOperational()) {
            throw NetworkRequestDisabledException("Account/SDK disabled.")
        }

        val payloadBuilder = NetworkPayloadBuilder(sdkInstance)

        val payload = payloadBuilder.buildUniversalLinkClickTrackRequestData(
            baseRequest = getBaseRequest(),
            clickMeta = universalLinkClickMeta,
            appMeta = appMeta,
            userId = getCurrentUserId(),
            deviceUniqueId = getDeviceUniqueId()
        )

        // This calls the delegated RemoteRepository overload that takes the built payload, not
        // this method again.
        return syncUniversalLinkClick(payload)
    }

    fun addUniversalLinkClick(universalLinkClickMeta: UniversalLinkClickMeta): Long {
        sdkInstance.logger.log { "$tag addUniversalLinkClick(): $universalLinkClickMeta" }

        if (!sdkInstance.isOperational()) {
            throw NetworkRequestDisabledException("Account/SDK disabled.")
        }

        val modelMapper = ModelMapper()

        // This calls the LocalRepository overload with the mapped entity and returns its Long
        // result unchanged.
        return addUniversalLinkClick(modelMapper.universalClickMetaToMetaEntity(universalLinkClickMeta))
    }

    fun updateUniversalLinkClick(universalLinkClickMeta: UniversalLinkClickMeta): Int {
        sdkInstance.logger.log { "$tag updateUniversalLinkClick(): $universalLinkClickMeta" }

        val modelMapper = ModelMapper()

        return updateUniversalLinkClick(modelMapper.universalClickMetaToMetaEntity(universalLinkClickMeta))
    }

    /**
     * Passes batchSize to the local repository and maps each returned entity back to
     * UniversalLinkClickMeta, keeping their order.
     */
    fun getUniversalLinkClick(batchSize: Int): List<UniversalLinkClickMeta> {
        sdkInstance.logger.log { "$tag getUniversalLinkClick(): $batchSize" }

        val modelMapper = ModelMapper()

        return getUniversalLinkClickEntities(batchSize).map {
            modelMapper.universalClickMetaEntityToClickMeta(it)
        }
    }

    companion object {

        private val instanceProvider: CachedInstanceProvider<CampaignsCoreRepository> = CachedInstanceProvider()

        fun repository(sdkInstance: SdkInstance, context: Context): CampaignsCoreRepository = with(sdkInstance) {
            // The cache is keyed by instanceMeta.instanceId, and the block builds the remote and
            // local repositories from this context and SDK instance.
            instanceProvider.getOrPut(instanceMeta.instanceId) {

                /* Prepare Remote Repository */
                val interceptors = CoreInternalHelper.getInterceptorRequestHandlers(context, this)
                val apiManager = ApiManager(this, interceptors)
                val remoteRepository = RemoteRepositoryImpl(apiManager, this)

                /* Prepare Local Repository */
                val dataAccessor = CoreInternalHelper.getDataAccessor(context, this)
                val localRepository = LocalRepositoryImpl(context, dataAccessor, this)

                CampaignsCoreRepository(remoteRepository, localRepository, this)
            }
        }

        /**
         * Removes the cached repository for this instance id from the provider.
         */
        fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }
    }
}
