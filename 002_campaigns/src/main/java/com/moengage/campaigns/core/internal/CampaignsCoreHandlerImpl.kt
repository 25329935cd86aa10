/*
 * Connects the campaigns-core module to the core SDK through the BaseModuleHandler contract. It
 * reports the module's name and version and registers a per-instance state observer during setup.
 * It passes incoming intent data to the universal link click handler and supplies this module's
 * database migration handler. Setup catches and logs any Throwable, so an observer registration
 * failure never reaches the caller.
 */
package com.moengage.campaigns.core.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.campaigns.core.internal.observers.CampaignsStateObserver
import com.moengage.campaigns.core.internal.repository.local.DatabaseMigrationHandler
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.model.storage.DBMigrationHandler
import com.moengage.core.internal.notifier.StateNotifier

/**
 * Will be the entry and exit point for modules. Each feature module will communicate through this.
 */
@Keep
internal class CampaignsCoreHandlerImpl : BaseModuleHandler {
    private val tag = "CAMPAIGNS_CORE_1.6.0_CampaignsCoreHandlerImpl"

    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("campaigns-core", "1.6.0", true))
    }

    override fun setup(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag setup(): " }
            // The observer is keyed by the instance id, so each SdkInstance gets its own
            // CampaignsStateObserver bound to the given context.
            StateNotifier.addObserver(sdkInstance.instanceMeta.instanceId, CampaignsStateObserver(context, sdkInstance))
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag setup(): " }
        }
    }

    /**
     * Delegates to the UniversalLinkClickHandler obtained for this SdkInstance; this method
     * returns whatever handleIntent returns.
     */
    override fun onIntentData(context: Context, sdkInstance: SdkInstance, intentMetaData: IntentMetaData) =
        UniversalLinkClickHandler.getInstance(sdkInstance).handleIntent(context, intentMetaData)

    /**
     * A new DatabaseMigrationHandler is created on every call.
     */
    override fun getDBMigrationHandler(): DBMigrationHandler = DatabaseMigrationHandler()
}
