// Stand-in for the SDK core (the host), not part of this module: the notifier with which modules
// register their observers and through which the host announces states.
package com.moengage.core.internal.notifier

import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class BaseData(val shouldHandleAsync: Boolean)

object StateNotifier {

    private val observers = ConcurrentHashMap<String, MutableList<Any>>()

    /**
     * Registers an app, SDK-tracking or user state observer, or one that is several of these.
     */
    fun addObserver(instanceId: String, observer: Any) {
        observers.getOrPut(instanceId) { CopyOnWriteArrayList() }.add(observer)
    }

    /**
     * Announces [data] to the observers of its kind registered for [instanceId].
     */
    fun notifyObservers(instanceId: String, data: BaseData) {
        if (data is AppStateData) MoEAppStateHelper.isInBackground = data.state == AppState.ON_BACKGROUND
        for (observer in observers[instanceId].orEmpty()) {
            when {
                data is AppStateData && observer is AppStateObserver -> observer.onStateChange(data)
                data is SdkTrackingStateData && observer is SdkTrackingStateObserver -> observer.onStateChange(data)
                data is UserStateData && observer is UserStateObserver -> observer.onStateChange(data)
            }
        }
    }
}
