// Stand-in for the SDK core (the host), not part of this module: analytics that keeps each tracked
// event per instance instead of sending it.
package com.moengage.core.analytics

import android.content.Context
import com.moengage.core.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object MoEAnalyticsHelper {

    data class TrackedEvent(val name: String, val attributes: Map<String, Any?>, val isInteractive: Boolean)

    private val events = ConcurrentHashMap<String, MutableList<TrackedEvent>>()

    fun trackEvent(context: Context, eventName: String, properties: Properties, appId: String) {
        events.getOrPut(appId) { CopyOnWriteArrayList() }
            .add(TrackedEvent(eventName, properties.attributes.toMap(), properties.isInteractive))
    }

    /**
     * The events tracked for [appId] so far, oldest first.
     */
    fun getTrackedEvents(appId: String): List<TrackedEvent> = events[appId].orEmpty()
}
