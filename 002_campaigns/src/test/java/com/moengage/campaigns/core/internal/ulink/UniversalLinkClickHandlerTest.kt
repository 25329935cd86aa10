/*
 * Exercises the universal link click flow against a local ClickTrackServer. A link that opens the
 * app with a moeq parameter is stored as a row. Sync reads the rows oldest first and posts each
 * with its meta data; success deletes a row, and failure updates its debug meta and may schedule a
 * retry. Each helper pairs an action with taskHandler.awaitIdle, so server.received and the table
 * are read only after the work ends. scheduler reads the handler's private executor by reflection,
 * and getUpdatedDebugMeta is checked on its own.
 */
package com.moengage.campaigns.core.internal.ulink

import android.net.Uri
import com.moengage.campaigns.clickRows
import com.moengage.campaigns.context
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkParams
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.insertClickRow
import com.moengage.campaigns.loadHandler
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.notifier.StateNotifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ClickTrackServer

@RunWith(RobolectricTestRunner::class)
class UniversalLinkClickHandlerTest {

    private val server = ClickTrackServer()

    @After
    fun tearDown() = server.close()

    /**
     * baseUrl defaults to the test server. The failure tests pass null so that sending fails.
     */
    private fun newInstance(isDefault: Boolean = true, projectId: String = "", baseUrl: String? = server.baseUrl) =
        newSdkInstance(isDefault, projectId).also { it.initConfig.networkRequestConfig.baseUrl = baseUrl }

    private fun SdkInstance.openApp(link: String) {
        loadHandler().onIntentData(context, this, IntentMetaData(Uri.parse(link)))
        taskHandler.awaitIdle()
    }

    private fun SdkInstance.sync() {
        UniversalLinkClickHandler.getInstance(this).syncUniversalLinkClickData(context)
        taskHandler.awaitIdle()
    }

    /**
     * The private field is read by reflection. The tests treat a null result as no retry executor
     * having been created.
     */
    private fun scheduler(sdkInstance: SdkInstance) = UniversalLinkClickHandler::class.java
        .getDeclaredField("scheduler").apply { isAccessible = true }
        .get(UniversalLinkClickHandler.getInstance(sdkInstance)) as ScheduledThreadPoolExecutor?

    private fun debugMeta(retryCount: Int, vararg reasons: Int) =
        UniversalLinkClickDebugMetaData(retryCount, JsonArray(reasons.map { JsonPrimitive(it) }))

    /**
     * Builds the stored debug meta JSON by hand: (2, 500) gives {"r_c":2,"r_r":[500]}, with the
     * retry count under r_c and the codes under r_r.
     */
    private fun debugMetaJson(retryCount: Int, vararg reasons: Int) =
        """{"r_c":$retryCount,"r_r":[${reasons.joinToString(",")}]}"""

    @Test
    fun `a link that opens the app is stored as it was clicked, then synced`() {
        val sdkInstance = newInstance()
        val before = System.currentTimeMillis()

        sdkInstance.openApp("https://shop.example/sale?moeq=spring%20sale&other=1")

        // single() asserts that exactly one request reached the server, so openApp both stored the
        // click and synced it.
        val body = server.received.single().body
        val trackingData = body.getValue("tracking_data").jsonObject
        // The value arrives URL-decoded, so spring%20sale is sent as "spring sale".
        assertEquals("spring sale", trackingData.getValue("moeq").jsonPrimitive.content)
        // The timestamp is taken at click time, so it must fall between `before` and the moment of
        // the check.
        assertTrue(trackingData.getValue("timestamp").jsonPrimitive.content.toLong() in before..System.currentTimeMillis())
        assertTrue(body.getValue("meta_data").jsonObject.getValue("request_id").jsonPrimitive.content.isNotBlank())
        // A click that never failed carries no debug_meta key at all.
        assertFalse("debug_meta" in body)
        assertEquals(emptyList<Any>(), sdkInstance.clickRows())
    }

    @Test
    fun `no click is stored without moeq, off the default instance, with tracking opted out or the SDK disabled`() {
        // Each of the four instances lacks one condition for tracking. A fresh instance per case
        // keeps their rows apart.
        val cases = listOf(
            newInstance() to "https://shop.example/home",
            newInstance(isDefault = false) to "https://shop.example/sale?moeq=a",
            newInstance().apply { isDataTrackingOptedOut = true } to "https://shop.example/sale?moeq=b",
            newInstance().apply { isEnabled = false } to "https://shop.example/sale?moeq=c",
        )
        for ((sdkInstance, link) in cases) {
            sdkInstance.openApp(link)
            assertEquals(link, emptyList<Any>(), sdkInstance.clickRows())
        }
        assertEquals(emptyList<Any>(), server.received)
    }

    @Test
    fun `moeq is read only from a non-blank moeq query value`() {
        val handler = UniversalLinkClickHandler.getInstance(newInstance())
        // %3D decodes to = and + to a space, so the value "a=b c" is kept whole.
        assertEquals(UniversalLinkParams("a=b c"), handler.getUniversalLinkParams(Uri.parse("https://x.example/?moeq=a%3Db+c")))
        // A null uri, a different key and a value that is blank after decoding each give null.
        for (uri in listOf(null, Uri.parse("https://x.example/?moe=a"), Uri.parse("https://x.example/?moeq=%20"))) {
            assertNull(handler.getUniversalLinkParams(uri))
        }
    }

    @Test
    fun `pending clicks are sent oldest first in batches until none is left, each with its own meta data`() {
        val sdkInstance = newInstance(projectId = "project-1")
        // Sets the app's version code to 42 through the Robolectric shadow; the value then appears
        // as app_ver.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 42
        sdkInstance.insertClickRow("oldest", timestamp = 1, debugMeta = debugMetaJson(2, 500))
        // Rows 2 to 101 are inserted newest first. The expected order therefore shows that sync
        // sorts by event timestamp, not by _id. With "oldest", that makes 101 rows, which by the
        // test's name spans more than one batch.
        for (i in 101 downTo 2) sdkInstance.insertClickRow("click-$i", timestamp = i.toLong())
        // This second instance has no project id, and its request must then leave out
        // project_code.
        val noProject = newInstance().apply { insertClickRow("no-project") }

        sdkInstance.sync()
        noProject.sync()

        assertEquals(listOf("oldest") + (2..101).map { "click-$it" } + "no-project", server.received.map {
            it.body.getValue("tracking_data").jsonObject.getValue("moeq").jsonPrimitive.content
        })
        val first = server.received.first()
        val metaData = first.body.getValue("meta_data").jsonObject.mapValues { it.value.jsonPrimitive.content }
        assertEquals(
            mapOf(
                "app_id" to sdkInstance.initConfig.appId, "request_id" to "r-oldest", "project_code" to "project-1",
                "sdk_ver" to "1", "app_ver" to "42", "os" to "ANDROID",
                "unique_id" to CoreInternalHelper.getCurrentUserId(context, sdkInstance),
                "device_unique_id" to CoreInternalHelper.getDeviceUniqueId(context, sdkInstance)
            ),
            metaData
        )
        // The request id stored in the row's meta is also sent as the moe-request-id header.
        assertEquals("r-oldest", first.headers["moe-request-id"])
        // A row's stored debug meta is sent unchanged as debug_meta.
        assertEquals(debugMetaJson(2, 500), first.body["debug_meta"].toString())
        assertFalse("debug_meta" in server.received[1].body)
        assertFalse("project_code" in server.received.last().body.getValue("meta_data").jsonObject)
        assertEquals(emptyList<Any>(), sdkInstance.clickRows() + noProject.clickRows())
    }

    @Test
    fun `a failed sync keeps the click with its failure counted, stops, and schedules a retry`() {
        // Foreground state is needed here, because the background test shows that no retry is
        // scheduled there.
        MoEAppStateHelper.isInBackground = false
        val sdkInstance = newInstance(baseUrl = null)
        sdkInstance.insertClickRow("first", timestamp = 1, debugMeta = debugMetaJson(2, 400))
        sdkInstance.insertClickRow("second", timestamp = 2)

        sdkInstance.sync()

        // The first row's count goes from 2 to 3, and -100 is appended to [400]. The second row
        // keeps an empty debug meta, so the sync stopped at the first failure.
        assertEquals(listOf(debugMetaJson(3, 400, -100), ""), sdkInstance.clickRows().map { it["debug_meta"] })
        val retry = scheduler(sdkInstance)!!.queue.single() as ScheduledFuture<*>
        // The test asserts only that the retry delay falls between 179 and 300 seconds.
        assertTrue(retry.getDelay(TimeUnit.SECONDS) in 179..300)
    }

    @Test
    fun `no retry is scheduled in background and a click that failed 1000 times is dropped`() {
        MoEAppStateHelper.isInBackground = true
        val sdkInstance = newInstance(baseUrl = null)
        sdkInstance.insertClickRow("at-limit", timestamp = 1, debugMeta = debugMetaJson(1000, -100))
        sdkInstance.insertClickRow("below-limit", timestamp = 2, debugMeta = debugMetaJson(999, -100))

        sdkInstance.sync()
        assertEquals(listOf("below-limit"), sdkInstance.clickRows().map { it["campaign_info"] })
        sdkInstance.sync()

        // The surviving row ends at count 1000 with a single -100, so over both syncs it failed
        // once, going from 999 to 1000. A code already listed is not added again.
        assertEquals(listOf(debugMetaJson(1000, -100)), sdkInstance.clickRows().map { it["debug_meta"] })
        // In background no executor was created, so the reflected field is still null.
        assertNull(scheduler(sdkInstance))
    }

    @Test
    fun `the debug meta counts failures and keeps at most five distinct codes, oldest dropped first`() {
        val handler = UniversalLinkClickHandler.getInstance(newInstance())
        // Starting from null, the count begins at 1 with the one code.
        assertEquals(debugMeta(1, 500), handler.getUpdatedDebugMeta(null, 500))
        // A code already present is not added again; only the count rises, from 3 to 4.
        assertEquals(debugMeta(4, 500, 502), handler.getUpdatedDebugMeta(debugMeta(3, 500, 502), 502))
        // With five codes already held, adding 429 drops the oldest, 500, and the count rises from
        // 5 to 6.
        assertEquals(debugMeta(6, 502, 503, 504, 400, 429), handler.getUpdatedDebugMeta(debugMeta(5, 500, 502, 503, 504, 400), 429))
    }

    @Test
    fun `background and foreground each sync what is pending, background stopping the retry scheduler`() {
        val sdkInstance = newInstance(baseUrl = null)
        // Setup registers the app-state observer. baseUrl is still null, so the first foreground
        // sync fails and creates the retry scheduler.
        loadHandler().setup(context, sdkInstance)
        val instanceId = sdkInstance.instanceMeta.instanceId
        sdkInstance.insertClickRow("first")
        StateNotifier.notifyObservers(instanceId, AppStateData(AppState.ON_FOREGROUND, shouldHandleAsync = false))
        sdkInstance.taskHandler.awaitIdle()
        val scheduler = scheduler(sdkInstance)!!
        // From here requests reach the server, so the next syncs succeed.
        sdkInstance.initConfig.networkRequestConfig.baseUrl = server.baseUrl

        StateNotifier.notifyObservers(instanceId, AppStateData(AppState.ON_BACKGROUND, shouldHandleAsync = true))
        sdkInstance.taskHandler.awaitIdle()
        // Going to background shuts the executor down, and that sync sends the first row.
        assertTrue(scheduler.isShutdown)
        sdkInstance.insertClickRow("second")
        StateNotifier.notifyObservers(instanceId, AppStateData(AppState.ON_FOREGROUND, shouldHandleAsync = false))
        sdkInstance.taskHandler.awaitIdle()

        // Two requests in all: one for the row sent on background and one for the row added before
        // the next foreground.
        assertEquals(2, server.received.size)
        assertEquals(emptyList<Any>(), sdkInstance.clickRows())
    }

    @Test
    fun `a click is stored with its debug meta as JSON, or empty without one, and read back the same`() {
        val sdkInstance = newInstance()
        val repository = CampaignsCoreRepository.repository(sdkInstance, context)
        val clicks = listOf(
            UniversalLinkClickMeta(1, "with", 10, debugMeta(2, 500, 502), UniversalLinkClickMetaData("r-1")),
            UniversalLinkClickMeta(2, "without", 20, null, UniversalLinkClickMetaData("r-2")),
        )
        // The repository writes these rows itself, the reverse direction of insertClickRow.
        clicks.forEach { repository.addUniversalLinkClick(it) }

        // A null debug meta is stored as an empty string, and meta holds the request id as JSON.
        assertEquals(
            listOf(debugMetaJson(2, 500, 502) to """{"requestId":"r-1"}""", "" to """{"requestId":"r-2"}"""),
            sdkInstance.clickRows().map { it["debug_meta"] to it["meta"] }
        )
        // Reading back gives objects equal to those written, so both the JSON debug meta and the
        // empty one round-trip.
        assertEquals(clicks, repository.getUniversalLinkClick(10))
    }
}
