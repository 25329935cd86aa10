// Stand-in for the SDK core (the host), not part of this module: only what the module calls.
package com.moengage.core.internal.notifier.state

import com.moengage.core.internal.notifier.BaseData

enum class SdkTrackingState { SDK_ENABLED, SDK_DISABLED, DATA_TRACKING_OPTED_IN, DATA_TRACKING_OPTED_OUT, SDK_DE_INITIALISED }

class SdkTrackingStateData(val state: SdkTrackingState, shouldHandleAsync: Boolean) : BaseData(shouldHandleAsync)

interface SdkTrackingStateObserver {
    fun onStateChange(data: SdkTrackingStateData)
}

enum class UserState { USER_UNIQUE_ID_SET, USER_IDENTITY_SET, USER_IDENTITY_UPDATED, USER_UN_REGISTERED }

/**
 * The values that go with a user state, such as "uid" and "identities".
 */
class UserStateAttributes(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    @Suppress("UNCHECKED_CAST")
    fun <T> getMap(key: String): Map<String, T>? = values[key] as? Map<String, T>
}

class UserStateData(
    val state: UserState,
    val data: UserStateAttributes,
    shouldHandleAsync: Boolean
) : BaseData(shouldHandleAsync)

interface UserStateObserver {
    fun onStateChange(data: UserStateData)
}
