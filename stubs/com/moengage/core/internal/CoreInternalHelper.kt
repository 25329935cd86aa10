// Stand-in for the SDK core (the host), not part of this module: storage and user data per SDK
// instance, on SQLite and SharedPreferences.
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.storage.PreferenceStore
import com.moengage.core.internal.storage.database.DbAdapter
import java.util.UUID

object CoreInternalHelper {

    private val dataAccessors = CachedInstanceProvider<DataAccessor>()

    fun getDataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor {
        val instanceId = sdkInstance.instanceMeta.instanceId
        return dataAccessors.getOrPut(instanceId) {
            DataAccessor(PreferenceStore(context, "moe_$instanceId"), DbAdapter(context, "moe_$instanceId.db"))
        }
    }

    /**
     * The stand-in has no request interceptors.
     */
    fun getInterceptorRequestHandlers(
        context: Context,
        sdkInstance: SdkInstance
    ): Map<String, InterceptorRequestHandler> = emptyMap()

    fun getCurrentUserId(context: Context, sdkInstance: SdkInstance): String =
        getOrCreateId(context, sdkInstance, "current_user_id")

    fun getDeviceUniqueId(context: Context, sdkInstance: SdkInstance): String =
        getOrCreateId(context, sdkInstance, "device_unique_id")

    fun isDataTrackingDisabled(context: Context, instanceId: String): Boolean =
        SdkInstanceManager.getSdkInstance(instanceId)?.isDataTrackingOptedOut == true

    fun getUserUniqueId(context: Context, sdkInstance: SdkInstance): String? = sdkInstance.userUniqueId

    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, String>? =
        sdkInstance.userIdentities

    /**
     * A random id made on first use and kept in the instance's preferences.
     */
    private fun getOrCreateId(context: Context, sdkInstance: SdkInstance, key: String): String {
        val preference = getDataAccessor(context, sdkInstance).preference
        return preference.getString(key, null)
            ?: UUID.randomUUID().toString().also { preference.putString(key, it) }
    }
}
