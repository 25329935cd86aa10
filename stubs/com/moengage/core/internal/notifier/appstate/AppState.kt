// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.notifier.appstate

import com.moengage.core.internal.notifier.BaseData

enum class AppState { ON_FOREGROUND, ON_BACKGROUND }

class AppStateData(val state: AppState, shouldHandleAsync: Boolean) : BaseData(shouldHandleAsync)

interface AppStateObserver {
    fun onStateChange(data: AppStateData)
}
