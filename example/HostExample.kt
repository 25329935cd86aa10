// The start: one short run that plays the host (the SDK core that loads this module by name) under
// Robolectric, with the click-track server stand-in of stubs/, and prints what the module does.
// It holds none of the module's logic. Run it with: mvn -B -q test -Dtest=HostExample
package example

import android.net.Uri
import com.moengage.campaigns.personalize.MoEPersonalizeHelper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ProjectConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.notifier.StateNotifier
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ClickTrackServer

/**
 * The Robolectric runner gives the run an Android application, so the SharedPreferences and SQLite
 * calls that the host's storage makes work on the plain JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /**
     * Every step uses this one context. The data accessor is cached per instance id, so
     * printClickRows reads the same database that the handler wrote to.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() = ClickTrackServer().use { server ->
        val sdkInstance = SdkInstance(InstanceMeta("example-app", true), InitConfig("example-app", ProjectConfig("example-project")))
        // This must be set before the module builds a request, since getBaseUriBuilder fails with
        // "no base url set" when baseUrl is null.
        sdkInstance.initConfig.networkRequestConfig.baseUrl = server.baseUrl
        // Without registering the instance, isDataTrackingDisabled would find no instance and
        // answer false. Because isDefaultInstance is true, a null id also resolves to this
        // instance.
        SdkInstanceManager.addSdkInstance(sdkInstance)
        println("click-track server stand-in at ${server.baseUrl}")

        // The module is loaded by its class name through reflection, so it needs a no-argument
        // constructor. The cast throws ClassCastException if the class is not a BaseModuleHandler.
        val handler = Class.forName("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl")
            .getDeclaredConstructor().newInstance() as BaseModuleHandler
        println("module info: ${handler.getModuleInfo()}")
        handler.setup(context, sdkInstance)

        // Two links carry a moeq query value and the third carries none.
        for (link in listOf("https://shop.example/sale?moeq=spring-sale", "https://shop.example/new?moeq=new-arrivals", "https://shop.example/home")) {
            println("app opened by $link")
            handler.onIntentData(context, sdkInstance, IntentMetaData(Uri.parse(link)))
        }
        // The wait polls every 5 ms until no submitted job, including jobs submitted by jobs, is
        // left. It has no timeout, so a job that never ends hangs the run.
        sdkInstance.taskHandler.awaitIdle()
        printClickRows(sdkInstance)
        for (request in server.received) {
            println("server got MOE-REQUEST-ID ${request.headers["moe-request-id"]} with body ${request.body}")
        }

        MoEPersonalizeHelper.experienceShown(
            context,
            listOf(mapOf("cid" to "cid-1", "experience" to "Hero banner"), mapOf("experience" to "Lacks its cid"))
        )
        MoEPersonalizeHelper.offeringClicked(
            context,
            mapOf(
                "moe_offering_id" to "o-1", "moe_offering_name" to "Ten off", "moe_offering_type" to "coupon",
                "moe_decision_policy_id" to "p-1", "moe_decision_policy_name" to "Newcomers"
            ),
            mapOf("cid" to "cid-2", "experience" to "Coupon card")
        )
        // This wait also covers any tracking that the helpers left on the instance's task thread.
        sdkInstance.taskHandler.awaitIdle()
        // The analytics stub keeps events under the appId passed to trackEvent. Here the appId and
        // the instance id are both "example-app", so this finds them.
        MoEAnalyticsHelper.getTrackedEvents(sdkInstance.instanceMeta.instanceId).forEach { println("analytics got $it") }

        println("host announces DATA_TRACKING_OPTED_OUT")
        // With shouldHandleAsync false, the notifier still calls each tracking observer directly
        // on this thread. The flag only travels in the data.
        StateNotifier.notifyObservers(
            sdkInstance.instanceMeta.instanceId,
            SdkTrackingStateData(SdkTrackingState.DATA_TRACKING_OPTED_OUT, shouldHandleAsync = false)
        )
        // No awaitIdle comes first, so work that an observer hands to the task thread may not be
        // reflected yet.
        printClickRows(sdkInstance)
    }

    private fun printClickRows(sdkInstance: SdkInstance) {
        // query declares a nullable Cursor, and !! turns a null into a NullPointerException. use
        // closes the cursor afterwards.
        CoreInternalHelper.getDataAccessor(context, sdkInstance).dbAdapter
            .query("ULINK_DATA_POINTS", QueryParams(arrayOf("campaign_info", "debug_meta"), null))!!.use { cursor ->
                println("rows left in ULINK_DATA_POINTS: ${cursor.count}")
                // Indexes 0 and 1 follow the projection order, campaign_info then debug_meta. A
                // null debug_meta prints as 'null'.
                while (cursor.moveToNext()) println("  moeq ${cursor.getString(0)}, debug_meta '${cursor.getString(1)}'")
            }
    }
}
