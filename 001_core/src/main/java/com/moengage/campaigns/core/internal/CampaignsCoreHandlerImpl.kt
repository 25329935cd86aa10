package com.moengage.campaigns.core.internal

import androidx.annotation.Keep
import com.moengage.core.internal.campaignscore.CampaignsCoreHandler
import com.moengage.core.internal.model.ModuleInfo

/**
 * Implementation for [CampaignsCoreHandler] interface. Contains all operations common to
 * campaign modules.
 */
@Keep
internal class CampaignsCoreHandlerImpl : CampaignsCoreHandler {

    override fun getModuleInfo(): List<ModuleInfo> {
        // Reports this module as a single entry; its version matches the one embedded in
        // MODULE_TAG.
        return listOf(ModuleInfo("campaigns-core", "0.0.1", true))
    }
}
