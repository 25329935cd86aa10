/*
 * Shared fixtures for the module's Robolectric tests: the application context, fresh SDK instances
 * registered with SdkInstanceManager, the module handler created by reflection, and direct writes
 * and reads of the ULINK_DATA_POINTS table. A test creates an instance first, because the storage
 * helpers reach that instance's database through CoreInternalHelper. Rows written with
 * insertClickRow are read back by clickRows in _id order.
 */
package com.moengage.campaigns

import android.content.ContentValues
import android.content.Context
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ProjectConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_DATA_POINTS_PROJECTION
import java.util.UUID
import org.robolectric.RuntimeEnvironment

/** What the host does in the tests: its instances, its loading of the module, its storage. */
internal val context: Context get() = RuntimeEnvironment.getApplication()

/** A new SDK instance with an id of its own, so that no cache of an earlier test is shared. */
internal fun newSdkInstance(isDefault: Boolean = true, projectId: String = ""): SdkInstance {
    // The random id serves as both the instance id and the app id, so each call yields an instance
    // that no other test has touched.
    val appId = "app-${UUID.randomUUID()}"
    return SdkInstance(InstanceMeta(appId, isDefault), InitConfig(appId, ProjectConfig(projectId)))
        .also { SdkInstanceManager.addSdkInstance(it) }
}

/**
 * The handler is created through its class name and no-argument constructor, so tests reach it
 * only as a BaseModuleHandler.
 */
internal fun loadHandler(): BaseModuleHandler =
    Class.forName("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl")
        .getDeclaredConstructor().newInstance() as BaseModuleHandler

internal val SdkInstance.dbAdapter: DbAdapter get() = CoreInternalHelper.getDataAccessor(context, this).dbAdapter

internal fun SdkInstance.insertClickRow(campaignInfo: String, timestamp: Long = 1, debugMeta: String = "") =
    dbAdapter.insertClickRow(campaignInfo, timestamp, debugMeta)

internal fun DbAdapter.insertClickRow(campaignInfo: String, timestamp: Long = 1, debugMeta: String = "") =
    insert("ULINK_DATA_POINTS", ContentValues().apply {
        put("campaign_info", campaignInfo)
        put("event_timestamp", timestamp)
        put("debug_meta", debugMeta)
        // The meta column gets a request id built from campaignInfo, e.g. "oldest" gives
        // "r-oldest". The sync tests later expect that value as request_id and as a header.
        put("meta", """{"requestId":"r-$campaignInfo"}""")
    })

internal fun SdkInstance.clickRows() = dbAdapter.clickRows()

/** The rows of ULINK_DATA_POINTS, each as column name to value, in id order. */
internal fun DbAdapter.clickRows(): List<Map<String, Any?>> =
    query("ULINK_DATA_POINTS", QueryParams(UNIVERSAL_LINK_DATA_POINTS_PROJECTION, null, orderBy = "_id"))!!
        .use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // Columns are read by position, so the order 0 to 4 here must match
                // UNIVERSAL_LINK_DATA_POINTS_PROJECTION. The use block closes the cursor after the
                // sequence is collected by toList.
                mapOf("_id" to it.getInt(0), "campaign_info" to it.getString(1), "event_timestamp" to it.getLong(2),
                    "debug_meta" to it.getString(3), "meta" to it.getString(4))
            }.toList()
        }
