// Stand-in for the SDK core (the host), not part of this module: the interface that a module the
// host loads by class name implements, and the host's registry of SDK instances.
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.model.storage.DBMigrationHandler
import java.util.concurrent.ConcurrentHashMap

interface BaseModuleHandler {

    fun getModuleInfo(): List<ModuleInfo>

    fun setup(context: Context, sdkInstance: SdkInstance)

    /**
     * Called with the data of the intent that opened the app.
     */
    fun onIntentData(context: Context, sdkInstance: SdkInstance, intentMetaData: IntentMetaData)

    /**
     * Called when the host switches its storage encryption on or off.
     */
    fun getDBMigrationHandler(): DBMigrationHandler
}

object SdkInstanceManager {

    private val instances = ConcurrentHashMap<String, SdkInstance>()

    @Volatile
    private var defaultInstance: SdkInstance? = null

    fun addSdkInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
        if (sdkInstance.instanceMeta.isDefaultInstance) defaultInstance = sdkInstance
    }

    /**
     * The instance of [instanceId], or the default instance when it is null.
     */
    fun getSdkInstance(instanceId: String?): SdkInstance? =
        if (instanceId == null) defaultInstance else instances[instanceId]
}
