/*
 * Checks the module's utility functions. getIdentifiers is read from an SDK instance, and
 * mapToUserIdentifiers from user state data. Media fetching goes through a DomainConfig host
 * mapping to a loopback HttpServer. isTalkbackEnabled is driven through the Robolectric
 * AccessibilityManager shadow.
 */
package com.moengage.campaigns.core.internal.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.moengage.campaigns.context
import com.moengage.campaigns.core.model.Identifiers
import com.moengage.campaigns.newSdkInstance
import com.moengage.core.config.DomainConfig
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.NetworkRequestConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateAttributes
import com.moengage.core.internal.notifier.state.UserStateData
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun `identifiers are null only with neither a unique id nor identities`() {
        val sdkInstance = newSdkInstance()
        // The result is null only when the unique id is null and the identities are null or empty;
        // an empty map counts as no identities.
        val cases = listOf(
            Pair(null, null) to null,
            Pair(null, emptyMap<String, String>()) to null,
            Pair("u1", null) to Identifiers("u1", null),
            Pair(null, mapOf("email" to "a@x.example")) to Identifiers(null, mapOf("email" to "a@x.example")),
        )
        for ((held, expected) in cases) {
            sdkInstance.userUniqueId = held.first
            sdkInstance.userIdentities = held.second
            assertEquals("$held", expected, getIdentifiers(context, sdkInstance))
        }
    }

    @Test
    fun `user state data maps to identifiers for identity and unique-id states and throws for others`() {
        // The attributes carry uid, identities and previousIdentities, which become the three
        // fields of UserIdentifiers in that order.
        val attributes = UserStateAttributes(
            mapOf("uid" to "u1", "identities" to mapOf("email" to "a@x.example"), "previousIdentities" to mapOf("uid" to "u0"))
        )
        val identifiers = UserIdentifiers("u1", mapOf("email" to "a@x.example"), mapOf("uid" to "u0"))
        for (state in listOf(UserState.USER_IDENTITY_SET, UserState.USER_IDENTITY_UPDATED, UserState.USER_UNIQUE_ID_SET)) {
            assertEquals(identifiers, mapToUserIdentifiers(UserStateData(state, attributes, false)))
        }
        // A state outside the three identity and unique-id states throws IllegalStateException;
        // USER_UN_REGISTERED stands in for them here.
        assertThrows(IllegalStateException::class.java) {
            mapToUserIdentifiers(UserStateData(UserState.USER_UN_REGISTERED, attributes, false))
        }
    }

    @Test
    fun `media is downloaded through the domain mapping, and a missing file gives null`() {
        // A 3 by 2 PNG encoded in memory serves as both the response body and the expected file
        // content.
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Port 0 lets the system pick a free port, which is read back later from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/image.png"
            // A length of -1 tells HttpServer to send no body with the 404.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) image.size().toLong() else -1)
            if (found) exchange.responseBody.write(image.toByteArray())
            exchange.close()
        }
        server.start()
        try {
            val domainConfig = DomainConfig(mapOf("cdn.example" to "${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"))
            val sdkInstance = SdkInstance(InstanceMeta("media-app", true), InitConfig("media-app", networkRequestConfig = NetworkRequestConfig(domainConfig = domainConfig)))

            // The decoded size of 3 by 2 shows that the image arrived whole.
            val bitmap = fetchBitmap(domainConfig, "http://cdn.example/image.png")!!
            assertEquals(3 to 2, bitmap.width to bitmap.height)
            val file = fetchAndSaveFile(context, sdkInstance, "http://cdn.example/image.png", "images", "banner.png")!!
            // The saved file lies under the app's files directory and holds exactly the served
            // bytes.
            assertTrue(file.startsWith(context.filesDir))
            assertEquals(image.toByteArray().toList(), file.readBytes().toList())

            // A 404 yields null from both functions rather than an exception.
            assertNull(fetchBitmap(domainConfig, "http://cdn.example/missing.png"))
            assertNull(fetchAndSaveFile(context, sdkInstance, "http://cdn.example/missing.png", "images", "missing.png"))
        } finally {
            // stop(0) closes the server at once, and it runs even when an assertion has failed.
            server.stop(0)
        }
    }

    @Test
    fun `the screen reader is on only with accessibility on and a spoken-feedback service enabled`() {
        // The shadow lets the test set the enabled flag and the list of enabled services directly.
        val accessibilityManager = shadowOf(context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        val spokenService = AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }

        accessibilityManager.setEnabledAccessibilityServiceList(listOf(spokenService))
        // A spoken-feedback service is listed but accessibility is off, so the result is false;
        // both conditions are needed.
        accessibilityManager.setEnabled(false)
        assertFalse(isTalkbackEnabled(context))
        accessibilityManager.setEnabled(true)
        assertTrue(isTalkbackEnabled(context))
        // With accessibility on but no enabled service, the result is false again.
        accessibilityManager.setEnabledAccessibilityServiceList(emptyList())
        assertFalse(isTalkbackEnabled(context))
    }
}
